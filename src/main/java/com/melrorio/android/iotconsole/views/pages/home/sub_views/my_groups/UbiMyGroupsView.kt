/*
 * Shows the user's groups as a searchable, pull-to-refresh list and runs the create, rename,
 * delete and remove-sharing flows for them. The group list lives in the file-level `groups` state.
 * `loadData` fills it, and each mutating function calls `loadData` again once its server call
 * succeeds. `UbiMyGroupsView` copies `groups` into a filtered list and chooses between the loading
 * placeholder, the empty box and the list. Tapping a row sets a selected index, which opens a
 * popup anchored to that row.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_home_context_actions.UbiHomeContextAction
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.entities.group.UbiGroup
import com.melrorio.android.iotconsole.entities.group.UbiGroupSharing
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Kept at file level, so the list outlives recomposition and is shared by every instance of the
 * view; null means nothing has loaded yet.
 */
internal val groups = mutableStateOf<List<UbiGroup>?>(value = null)
/**
 * Only collected and read in this file, never reassigned here; its current value is handed to the
 * prompt helpers and to `UbiPromptProvider`.
 */
private val ubiPromptProviderStateFlow = MutableStateFlow(UbiPromptProviderState())
private val ubiPromptProviderState = ubiPromptProviderStateFlow.asStateFlow()


/**
 * Reports its context actions to the caller once on first composition and loads the groups at the
 * same time. It recomputes the filtered list whenever the groups or the search pattern change.
 */
@Composable
internal fun UbiMyGroupsView(
    modifier: Modifier = Modifier,
    search: UbiSearchProviderPanelDataSheet = UbiSearchProviderPanelDataSheet.empty,
    onNavigateGroup: (UbiGroup) -> Unit,
    onContextActionsChange: (List<UbiHomeContextAction>) -> Unit,
) {
    // variables
    val promptProviderState = ubiPromptProviderState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the action list and its lambda, which captures `scope` and `context`, are
    // built once per composition lifetime and not on every recomposition.
    val contextActions = remember {
        mutableStateOf(
            listOf(
                UbiHomeContextAction(
                    key = "Group_Operation_Create",
                    labelStringKey = R.string.Group_Operation_Create,
                    icon = R.drawable.plus_circle,
                    action = { scope.launch { createGroup(context, promptProviderState = it) } },
                ),
            ),
        )
    }
    // Local to this composition, unlike `groups`, so each view keeps its own filtered copy.
    val groupsFiltered = remember { mutableStateOf<List<UbiGroup>?>(value = null) }

    // lifecycle
    LaunchedEffect(Unit) {
        // If the first load fails, `loadData` only shows an error and `groups` stays null, so the
        // loading placeholder keeps showing.
        launch { loadData(context) }
        launch { onContextActionsChange(contextActions.value) }
    }
    // Keyed on both values, so a reload and a new search pattern each rerun the case-insensitive
    // name filter.
    LaunchedEffect(groups.value, search.pattern) {
        groupsFiltered.value = groups.value?.filter { it.groupName.contains(search.pattern, ignoreCase = true) }
    }

    // Runs once, with the effect's cleanup running when the view leaves composition.
    DisposableEffect(Unit, effect = UbiMyGroupsDisposeEffect)

    // UI
    when {
        // Null here means the data is not loaded yet, which differs from a load that returned zero
        // matches.
        groupsFiltered.value == null -> UbiLoadingPlaceHolderView()
        // The `!!` holds because the branch above already handled null.
        groupsFiltered.value!!.isEmpty() -> {
            PageHelper.BuildPullRefreshBox(modifier = modifier, onRefresh = { loadData(context) }, content = ComposableSingletonsUbiMyGroupsView.lambda_2)
        }

        else -> {
            // Pulling down reloads into `groups`, and the filter effect then refreshes this list.
            PageHelper.BuildPullRefreshBox(modifier = modifier, onRefresh = { loadData(context) }) {
                val listState = rememberLazyListState()
                // Holds the index within the filtered list of the row whose popup is open; rows
                // set it and dismissing the popup clears it.
                val popupGroupIndex = remember { mutableStateOf<Int?>(value = null) }
                val density = LocalDensity.current
                val configuration = LocalConfiguration.current
                val screenWidth = configuration.screenWidthDp.dp
                val screenHeight = configuration.screenHeightDp.dp
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    UbiMyGroupsListContent(
                        groupsFiltered = groupsFiltered,
                        selectedItemIndex = popupGroupIndex,
                        onNavigateGroup = onNavigateGroup,
                    )(this)
                }
                // Read once into a local so the null check and later uses see the same value.
                val popupIndex = popupGroupIndex.value
                if (popupIndex != null) {
                    // Finds the item only while it is laid out on screen; if it has scrolled away,
                    // no popup is drawn, but the index stays set.
                    val visibleItemInfo =
                        listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == popupIndex }
                    if (visibleItemInfo != null) {
                        // Converts the item's top offset within the list viewport to dp and back
                        // to whole pixels.
                        val offset = with(density) { visibleItemInfo.offset.toDp().toPx() }.toInt()
                        // position popup in center (element)
                        var intOffset = IntOffset(with(density) { (screenWidth / 2).toPx() }.toInt(), offset + 50)
                        // near the bottom of the screen, move the popup up a bit
                        if (with(density) { screenHeight.toPx() }.toInt() - intOffset.y <= 500) intOffset = IntOffset(intOffset.x, intOffset.y - 60)
                        // Worked case: on a 2000 px screen with an item at 1460 px, y is 1510, the
                        // gap of 490 is within 500, so y becomes 1450.
                        Popup(
                            alignment = Alignment.TopStart,
                            offset = intOffset,
                            onDismissRequest = { popupGroupIndex.value = null },
                        ) {
                            // Gets the index holder so it can close the popup, plus the scope,
                            // context and prompt state it needs to launch the group operations.
                            MyGroupCell(
                                popupGroupIndex,
                                popupIndex,
                                groupsFiltered,
                                scope,
                                context,
                                promptProviderState,
                            )()
                        }
                    }
                }
                // Drawn after the list and popup so prompts opened by the operations render over
                // them.
                UbiPromptProvider(promptProviderState.value)
            }
        }
    }
}


/**
 * Runs the fetch on the IO dispatcher and writes the result back to the shared state; on failure
 * the previous list is kept.
 */
suspend fun loadData(context: Context) {
    try {
        groups.value = withContext(Dispatchers.IO) { UbiGroup.List(context = context) }
    } catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, error = e)
    }
}


/**
 * Asks for a name, creates the group and reloads. Cancelling or submitting an empty name ends
 * quietly; other errors are shown.
 */
suspend fun createGroup(context: Context, promptProviderState: UbiPromptProviderState) {
    try {
        val title = context.getString(R.string.Group_Operation_Create_Prompt)
        val placeholder = context.getString(R.string.Input_Placeholder)
        val label2 = context.getString(R.string.Submit)

        // Suspends until the prompt closes, starting from an empty text field.
        val res = promptProviderState.open(PromptType.Text, null, title, "", placeholder, label2)
        // Any result other than Submit is treated like a cancel, so the user gets no error dialog.
        val groupName = if (res is UbiPromptProviderState.Result.Submit) res.result else throw UbiError.UserCancelled
        if (groupName == "") throw UbiError.UserCancelled

        // Shown only after the prompt closes, so the spinner does not cover the input.
        UbiApp.singleton.dialogEventDispatcher.showLoading()

        withContext(Dispatchers.IO) { UbiGroup.create(context, groupName = groupName) }
        UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Group_Operation_Create_Success))
        // Called while the loading indicator is still up; it goes away in `finally`.
        loadData(context)
    } catch (e: Exception) {
        // Cancellation is expected and is not reported.
        if (e is UbiError.UserCancelled) return
        UbiApp.singleton.dialogEventDispatcher.showError(context, error = e)
    } finally {
        // Runs on every exit, including cancels that happen before `showLoading`.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}


/**
 * Same flow as `createGroup`, except the prompt starts with the group's current name and the group
 * updates itself.
 */
suspend fun editGroup(context: Context, group: UbiGroup, promptProviderState: UbiPromptProviderState) {
    try {
        val title = context.getString(R.string.Group_Operation_Update_Prompt)
        val placeholder = context.getString(R.string.Input_Placeholder)
        val label2 = context.getString(R.string.Submit)

        val res = promptProviderState.open(PromptType.Text, null, title, group.groupName, placeholder, label2)
        val groupName = if (res is UbiPromptProviderState.Result.Submit) res.result else throw UbiError.UserCancelled
        if (groupName == "") throw UbiError.UserCancelled

        UbiApp.singleton.dialogEventDispatcher.showLoading()

        withContext(Dispatchers.IO) { group.update(context, groupName = groupName) }
        UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Group_Operation_Update_Success))
        loadData(context)
    } catch (e: Exception) {
        if (e is UbiError.UserCancelled) return
        UbiApp.singleton.dialogEventDispatcher.showError(context, error = e)
    } finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}


/**
 * Asks for a yes/no confirmation instead of a text prompt, then deletes the group and reloads.
 */
suspend fun deleteGroup(context: Context, group: UbiGroup) {
    try {
        val confirm = UbiApp.singleton.dialogEventDispatcher.showConfirm(
            message = context.getString(R.string.Group_Operation_Delete_Confirm),
            okButtonText = context.getString(R.string.Confirm),
        )

        // A declined confirmation takes the same silent exit as a cancelled prompt.
        if (!confirm) throw UbiError.UserCancelled

        UbiApp.singleton.dialogEventDispatcher.showLoading()

        withContext(Dispatchers.IO) { group.delete(context) }
        UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Group_Operation_Delete_Success))
        loadData(context)
    } catch (e: Exception) {
        if (e is UbiError.UserCancelled) return
        UbiApp.singleton.dialogEventDispatcher.showError(context, error = e)
    } finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}


/**
 * Removes a group that another user shared with this one. `reload` lets a caller refresh its own
 * list instead of this view's.
 */
suspend fun removeGroupSharing(context: Context, group: UbiGroup, reload: (suspend () -> Unit)? = null) {
    try {
        val confirm = UbiApp.singleton.dialogEventDispatcher.showConfirm(
            message = context.getString(R.string.GroupSharing_Operation_Remove_Confirm, group.computedLabel),
            okButtonText = context.getString(R.string.Confirm),
        )

        if (!confirm) throw UbiError.UserCancelled

        UbiApp.singleton.dialogEventDispatcher.showLoading()

        // Fetches the current sharing records, because the record needed for removal is looked up
        // here by the group's ID.
        val groupSharings = withContext(Dispatchers.IO) { UbiGroupSharing.listGroupsSharedToMe(context) }
        // If no shared entry matches, `NotFound` is raised and reported through the error dialog.
        val sharingElement = groupSharings.firstOrNull { it.group.groupId == group.groupId } ?: throw UbiError.NotFound

        withContext(Dispatchers.IO) { sharingElement.removeSharing(context) }
        UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.GroupSharing_Operation_Remove_Success))
        // Reloads the list the removal was made from (My groups unless the caller gives its own).
        if (reload != null) reload() else loadData(context)
    } catch (e: Exception) {
        // Both the decline path and the success path reach `finally`, so the loading indicator is
        // always hidden.
        if (e is UbiError.UserCancelled) return
        UbiApp.singleton.dialogEventDispatcher.showError(context, error = e)
    } finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
