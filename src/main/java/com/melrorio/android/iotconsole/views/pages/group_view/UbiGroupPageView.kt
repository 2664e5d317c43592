/*
 * Shows one device group as a Compose screen. It offers a tab for the group's channels, a tab for
 * the accounts it is shared with, and tabs for extended modules. The group comes from a view model
 * keyed by the "id" argument. While the group is null, a loading placeholder is shown. The
 * selected tab decides which toolbar action the top bar shows. The file-level helpers run network
 * calls on the IO dispatcher and write results into the page's remembered MutableState lists.
 * Every failure is reported through the app's dialog dispatcher. Two file-level state flows hold
 * the account picker and channel picker states, which the toolbar actions open.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.ubi_accounts_provider.UbiAccountsProviderModifier
import com.melrorio.android.iotconsole.components.ubi_accounts_provider.UbiAccountsProviderState
import com.melrorio.android.iotconsole.components.ubi_channels_provider.UbiChannelsProviderModifier
import com.melrorio.android.iotconsole.components.ubi_channels_provider.UbiChannelsProviderPanelMode
import com.melrorio.android.iotconsole.components.ubi_channels_provider.UbiChannelsProviderState
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewV3
import com.melrorio.android.iotconsole.components.ubi_web_view.ubi_h5_engine.UbiH5State
import com.melrorio.android.iotconsole.entities.account.computedLabel
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModule
import com.melrorio.android.iotconsole.entities.extended_module.entryWithDefaultParams
import com.melrorio.android.iotconsole.entities.group.UbiGroup
import com.melrorio.android.iotconsole.entities.group.UbiGroupSharing
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.group_view.menu.UbiGroupPageMenuItem
import com.melrorio.android.iotconsole.views.pages.home.components.channels_list.UbiChannelsListView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lives at file level, so every instance of this page in the process shares one picker state. No
 * code here assigns a new value, so the page always collects this single initial object.
 */
private val ubiAccountsProviderStateFlow = MutableStateFlow(
    UbiAccountsProviderState()
)

/**
 * Read-only view of the flow above; it is collected as Compose state inside the page and passed to
 * the account picker and to addSharing.
 */
private val ubiAccountsProviderState = ubiAccountsProviderStateFlow.asStateFlow()

/**
 * Also at file level and shared across page instances, like the account picker state. It backs the
 * channel picker used by addChannel.
 */
private val ubiChannelsProviderStateFlow = MutableStateFlow(
    UbiChannelsProviderState()
)

/**
 * Collected inside the page and handed both to UbiChannelsProviderModifier and to addChannel, so
 * both act on the same picker object.
 */
private val ubiChannelsProviderState = ubiChannelsProviderStateFlow.asStateFlow()

/**
 * Loads the accounts this group is shared with and stores them in groupSharingData. On failure it
 * shows an error and leaves the old value in place, so a first load that fails keeps the list at
 * null and the loading placeholder stays on screen.
 */
internal suspend fun loadData(
    context: Context,
    groupSharingData: MutableState<List<UbiGroupSharing>?>,
    group: UbiGroup
) {
    try {
        // The request runs off the main thread; the assignment below runs back in the caller's
        // context, so the Compose state is written from there.
        val data = withContext(Dispatchers.IO) {
            UbiGroupSharing.listSharingsToOthers(context, group.groupId)
        }
        groupSharingData.value = data
    } catch (ex: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
    }
}


/**
 * Asks the user to confirm, removes one sharing, then reloads the list. A declined confirm is
 * turned into UserCancelled so that it ends quietly in the same catch as any other cancel.
 */
internal suspend fun removeSharing(
    context: Context,
    groupSharingData: MutableState<List<UbiGroupSharing>?>,
    sharing: UbiGroupSharing,
    group: UbiGroup
) {
    try {
        // The confirm text is built with the related account's label, so the user sees which
        // account loses access.
        if (UbiApp.singleton.dialogEventDispatcher.showConfirm(
                null,
                context.getString(
                    R.string.GroupSharing_Operation_Remove_Confirm,
                    sharing.computedRelatedAccountLabel
                ),
                context.getString(R.string.Confirm)
            )
        ) {
            UbiApp.singleton.dialogEventDispatcher.showLoading()
            withContext(Dispatchers.IO) {
                sharing.removeSharing(context)
            }
            UbiApp.singleton.dialogEventDispatcher.showSnack(
                context.getString(R.string.GroupSharing_Operation_Remove_Success)
            )
            // The list is reloaded only after a successful removal, so a failed removal leaves the
            // list as it was and shows the error instead.
            loadData(context, groupSharingData, group)
        } else {
            throw UbiError.UserCancelled
        }
    } catch (ex: UbiError.UserCancelled) {
        // cancelled by the user, nothing to report
    } catch (ex: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
    } finally {
        // Runs on every path, including a declined confirm where showLoading was never called.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

/**
 * Not a suspend function: it starts its own coroutine in the given scope, so it can be passed as a
 * plain toolbar callback. It picks an account, confirms, creates the sharing and then reloads the
 * list.
 */
internal fun addSharing(
    context: Context,
    groupSharingData: MutableState<List<UbiGroupSharing>?>,
    coroutineScope: CoroutineScope,
    group: UbiGroup,
    accountsProviderState: UbiAccountsProviderState
) {
    // Runs on the Main dispatcher, because the picker, dialogs and Compose state writes below take
    // place on the main thread; only the network call moves to IO.
    coroutineScope.launch(Dispatchers.Main) {
        try {
            // Suspends until the account picker returns a result; any result other than Submit is
            // treated as a cancel.
            val openResult = accountsProviderState.open(
                context.getString(
                    R.string.GroupSharing_Operation_Create_ChooseAccount
                )
            )
            if (openResult is UbiAccountsProviderState.Result.Submit) {
                val account = openResult.ubiAccount
                // If the user declines here, the block is skipped without throwing, and control
                // goes straight to the finally clause.
                if (UbiApp.singleton.dialogEventDispatcher.showConfirm(
                        null,
                        context.getString(
                            R.string.GroupSharing_Operation_Create_Confirm,
                            account.computedLabel
                        ), context.getString(R.string.Confirm)
                    )
                ) {
                    UbiApp.singleton.dialogEventDispatcher.showLoading()
                    withContext(Dispatchers.IO) {
                        addSharingUpdate(group, context, account)
                    }
                    // Unlike removeSharing, the list is reloaded before the success snack appears.
                    loadData(context, groupSharingData, group)
                    UbiApp.singleton.dialogEventDispatcher.showSnack(
                        context.getString(R.string.GroupSharing_Operation_Create_Success)
                    )
                }
            }
            else {
                throw UbiError.UserCancelled
            }
        } catch (ex: UbiError.UserCancelled) {
            // cancelled by the user, nothing to report
        } catch (ex: Exception) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
        } finally {
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
        }
    }
}

/**
 * Loads the channels that belong to the group into selfChannels. On failure it shows an error and
 * leaves the previous value in place, so null keeps the placeholder visible.
 */
internal suspend fun loadGroupChannels(
    context: Context,
    selfChannels: MutableState<List<UbiChannel>?>,
    group: UbiGroup
) {
    try {
        val data = withContext(Dispatchers.IO) {
            group.listChannels(context)
        }
        selfChannels.value = data
    } catch (ex: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
    }
}

/**
 * Starts a coroutine that opens the channel picker in multi-select mode, preset with the group's
 * current channels. It submits the new selection only when it differs from the current one, then
 * reloads the group's channels.
 */
internal fun addChannel(
    context: Context,
    selfChannels: MutableState<List<UbiChannel>?>,
    coroutineScope: CoroutineScope,
    group: UbiGroup,
    selfChannelList: List<UbiChannel>,
    channelsProviderState: UbiChannelsProviderState
) {
    coroutineScope.launch(Dispatchers.Main) {
        try {
            // selfChannelList is passed as the preselected set, so the user edits the current
            // membership rather than building a new list from nothing.
            val openResult = channelsProviderState.open(
                UbiChannelsProviderPanelMode.Multiple,
                context.getString(
                    R.string.Group_Operation_UpdateChannels
                ),
                "",
                selfChannelList,
                okButtonText = context.getString(R.string.Submit)
            )
            if (openResult is UbiChannelsProviderState.Result.Submit) {
                val channels = openResult.result
                // Sorting makes the check ignore order. For example, current ids [3, 1] and chosen
                // ids [1, 3] both become [1, 3], so the selection counts as unchanged and no
                // request is sent.
                val channelIds = channels.map { it.channelId }.sorted()
                val selfChannelIds = selfChannelList.map { it.channelId }.sorted()
                // an unchanged selection is treated like a cancel
                if (channelIds == selfChannelIds) {
                    throw UbiError.UserCancelled
                }
                // Loading is shown only after the unchanged check, so a cancel or an unchanged
                // selection never opens the loading dialog.
                UbiApp.singleton.dialogEventDispatcher.showLoading()
                withContext(Dispatchers.IO) {
                    addChannelUpdate(group, context, channels)
                }
                // The whole channel list is fetched again rather than patched locally, so the
                // screen matches what the server returns after the update.
                loadGroupChannels(context, selfChannels, group)
                UbiApp.singleton.dialogEventDispatcher.showSnack(
                    context.getString(R.string.Group_Operation_UpdateChannels_Success)
                )
            } else {
                throw UbiError.UserCancelled
            }
        } catch (ex: UbiError.UserCancelled) {
            // cancelled by the user, nothing to report
        } catch (ex: Exception) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
        } finally {
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
        }
    }
}

/**
 * Builds the whole group screen. A Scaffold holds a top bar driven by toolBarItems and content
 * that depends on selectedPage. The view model is keyed by the group id, so each id gets its own
 * model, and it is created only when none exists for that key yet.
 */
@Composable
fun UbiGroupPageView(
    context: Context,
    arguments: Bundle?,
    onNavigateBack: (() -> Unit),
    pages: UbiGroupPageViewPages = viewModel(key = arguments?.getString("id"), factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // All values come from string extras of the navigation Bundle; any of them may be
            // missing when arguments is null.
            val id = arguments?.getString("id")
            val groupName = arguments?.getString("groupName")
            // A missing extra gives null. A value that is present but not a valid integer makes
            // parseInt throw NumberFormatException while the model is being created.
            val totalChannels = arguments?.getString("totalChannels")?.let { Integer.parseInt(it) }
            // parseBoolean returns true only for "true" in any letter case; a missing or null
            // extra gives false.
            val hasAccessMark = java.lang.Boolean.parseBoolean(arguments?.getString("sharedAccessMark"))
            return UbiGroupPageViewPages(context, id, groupName, totalChannels, hasAccessMark) as T
        }
    }),
    onNavigateChannel: (ubiChannel: UbiChannel) -> Unit,
    onNavigateGateway: (ubiGateway: UbiChannel, command: String?) -> Unit,
) {

    // This scope is tied to the page's composition; toolbar actions and tab-entry loads launch
    // into it, so they are cancelled when the page leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // The group inside this state stays null until the view model provides it, and the content
    // shows a placeholder until then.
    val uiState = pages.uiState()

    val ubiAccountsProviderStateValue by ubiAccountsProviderState.collectAsState()

    val ubiChannelsProviderStateValue by ubiChannelsProviderState.collectAsState()

    val group = uiState.value.group

    // Holds the actions for the current tab; an empty list makes the top bar fall back to a plain
    // title bar.
    val toolBarItems = remember {
        mutableStateOf<List<UbiGroupPageMenuItem>>(listOf())
    }

    // Channels is the starting tab, which is why the LaunchedEffect on group builds the Channels
    // toolbar when the group first arrives.
    val selectedPage = remember {
        mutableStateOf<Page>(Page.Channels)
    }

    // null means not loaded yet and shows the loading placeholder; an empty list means loaded with
    // no sharings and shows the empty view.
    val groupSharingData = remember {
        mutableStateOf<List<UbiGroupSharing>?>(null)
    }

    // Same null and empty rules as groupSharingData; it is filled by the LaunchedEffect on group
    // and refreshed after addChannel.
    val selfChannels = remember {
        mutableStateOf<List<UbiChannel>?>(null)
    }

    // Draws one tab label. A click rebuilds toolBarItems for that tab and then selects it; the
    // label is highlighted when the tab is the selected one.
    @Composable
    fun buildTopNavButton(page: Page, group: UbiGroup) {
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .clickable {
                    if (page == Page.Sharing) {
                        // For Sharing, the toolbar list is set inside a launched coroutine, so it
                        // may change just after selectedPage, which the click handler sets at
                        // once.
                        coroutineScope.launch {
                            val pageMenuItems = mutableListOf<UbiGroupPageMenuItem>()
                            pageMenuItems.add(
                                UbiGroupPageMenuItem(
                                    "add-sharing",
                                    R.string.GroupSharing_Operation_Create,
                                    R.drawable.square_grid_3x1_folder_fill_badge_plus,
                                    20.dp,
                                    {
                                        // ubiAccountsProviderStateValue is a delegated local, so
                                        // it is read from the collected state when the action
                                        // runs, not when the item is built.
                                        addSharing(context, groupSharingData, coroutineScope, group, ubiAccountsProviderStateValue)
                                    }
                                )
                            )
                            toolBarItems.value = pageMenuItems
                        }
                    } else if (page == Page.Channels) {
                        val pageMenuItems = mutableListOf<UbiGroupPageMenuItem>()
                        // A group whose sharedAccessMark is true gets no add-channel action, so
                        // its Channels tab shows the plain title bar.
                        if (!group.sharedAccessMark) {
                            pageMenuItems.add(
                                UbiGroupPageMenuItem(
                                    "add-channel",
                                    R.string.GroupSharing_Operation_Create,
                                    R.drawable.square_grid_3x1_folder_fill_badge_plus,
                                    20.dp,
                                    {
                                        // The current channel list is read when the action runs;
                                        // if channels have not loaded yet, an empty list is used
                                        // as the preselection and the comparison base.
                                        addChannel(
                                            context,
                                            selfChannels,
                                            coroutineScope,
                                            group,
                                            selfChannels.value ?: listOf(),
                                            ubiChannelsProviderStateValue
                                        )
                                    }
                                )
                            )
                        }
                        toolBarItems.value = pageMenuItems
                    } else {
                        // Tabs other than Sharing and Channels, such as extended modules, have no
                        // toolbar action.
                        toolBarItems.value = listOf()
                    }
                    selectedPage.value = page
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            Text(
                color = if (selectedPage.value == page) {
                    UbiAppStyle.styleSheet.melroRioTextColor
                } else {
                    MaterialTheme.colors.secondary
                },
                modifier = Modifier.padding(6.dp),
                text = page.label(context),
                style = TextStyle(fontSize = 14.sp)
            )
        }
    }

    @Composable
    fun buildTopNavBar(group: UbiGroup) {
        // Page.ofGroup decides which tabs this group gets; with one tab or none, no tab bar or
        // dividers are drawn at all.
        val tabs = Page.ofGroup(group)
        if (tabs.size > 1) {
            // The row scrolls sideways so that many extended-module tabs still fit on narrow
            // screens.
            val scrollState = rememberScrollState()
            Divider()
            Row(
                modifier = Modifier
                    .background(Color.Transparent)
                    .padding(top = 8.dp, bottom = 16.dp)
                    .horizontalScroll(scrollState),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                for (page in tabs) {
                    buildTopNavButton(page, group)
                }
            }
            Divider()
        }
    }

    @Composable
    fun UbiSharingView(group: UbiGroup) {
        // The Unit key makes the load run each time this view enters composition, which is each
        // time the Sharing tab is selected. Launching into the outer scope lets the load finish
        // even if the user switches tabs first.
        LaunchedEffect(Unit) {
            coroutineScope.launch {
                loadData(context, groupSharingData, group)
            }
        }
        Column(
            modifier = Modifier
        ) {
            val theGroupSharingData = groupSharingData.value
            // Reads the state once so that the null and empty checks below see one consistent
            // value.
            if (theGroupSharingData == null) {
                UbiLoadingPlaceHolderView()
            }
            else {
                if (theGroupSharingData.isEmpty()) {
                    UbiEmptyDataView()
                }
                else {

                    // Index of the row whose action popup is open, with null meaning no popup. It
                    // is remembered inside the non-empty branch, so the selection is dropped
                    // whenever that branch leaves composition.
                    val selectedIndex = remember {
                        mutableStateOf<Int?>(null)
                    }

                    val listState = rememberLazyListState()

                    val density = LocalDensity.current
                    // Both screen dimensions are in dp; the popup position below converts them to
                    // pixels.
                    val screenWidth = LocalConfiguration.current.screenWidthDp.toFloat()
                    val screenHeight = LocalConfiguration.current.screenHeightDp.toFloat()

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = stringResource(id = R.string.GroupSharing_SharingToAccounts),
                            modifier = Modifier.padding(16.dp),
                            color = colorResource(id = R.color.melroRioMutedColor),
                            style = TextStyle(fontSize = 12.sp)
                        )
                    }

                    // Pull-to-refresh fetches the list again through the same loader, so refresh
                    // errors appear in the same way as the first load.
                    PageHelper.BuildPullRefreshBox(
                        modifier = Modifier,
                        onRefresh = {
                            loadData(context, groupSharingData, group)
                        }
                    ) {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState
                        ) {
                            // This code sits in the branch where the list was found non-null
                            // during this composition, which the non-null assertion relies on.
                            itemsIndexed(groupSharingData.value!!) { index, item ->
                                Box(
                                    modifier = Modifier
                                        .background(if (selectedIndex.value == index) Color.LightGray else Color.Transparent)
                                        .clickable {
                                            selectedIndex.value = index
                                        }
                                ) {
                                    Column(
                                        modifier = Modifier
                                    ) {
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(horizontal = 16.dp, vertical = 12.dp)
                                                .heightIn(min = 40.dp),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Text(
                                                text = item.computedRelatedAccountLabel,
                                                style = TextStyle(
                                                    fontSize = 14.sp,
                                                    color = colorResource(id = R.color.melroRioTextColor)
                                                )
                                            )
                                            Icon(
                                                painter = painterResource(id = R.drawable.caret_forward),
                                                modifier = Modifier
                                                    .size(15.dp),
                                                contentDescription = "image description",
                                                tint = colorResource(id = R.color.melroRioMutedColor)
                                            )
                                        }
                                        Divider()
                                    }
                                }
                            }
                        }
                        val selectedItemIndex = selectedIndex.value
                        if (selectedItemIndex != null) {
                            // The popup is shown only while the selected row is laid out on
                            // screen; once it scrolls out of view, the popup disappears but the
                            // selection stays.
                            val fruitInfo =
                                listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == selectedItemIndex }

                            if (fruitInfo != null) {
                                // Converting the row offset to dp and back to px gives the same
                                // pixel value, and 50 px is then added. For example, at density 2
                                // with an 800 dp tall screen (1600 px), a row at offset 1100 px
                                // gives 1150; 1600 − 1150 = 450 ≤ 500, so the popup moves up to
                                // 1090.
                                val offsetY = with(density) {
                                    fruitInfo.offset.toDp().toPx().toInt() + 50
                                }
                                // The horizontal offset is half the screen width in pixels, so the
                                // popup's left edge starts at the screen's middle.
                                val offsetX = with(density) { (screenWidth / 2).dp.toPx() }.toInt()
                                // open the menu above the item when it is close to the bottom of the screen
                                val adjustedOffsetY = if (with(density) { screenHeight.dp.toPx() }.toInt() - offsetY <= 500) offsetY - 60 else offsetY
                                // Tapping outside the popup clears the selection, which removes
                                // both the popup and the row highlight.
                                Popup(
                                    alignment = Alignment.TopStart,
                                    offset = IntOffset(offsetX, adjustedOffsetY),
                                    onDismissRequest = { selectedIndex.value = null }
                                ) {
                                    Box( // Implement Box to create a background
                                        modifier = Modifier
                                            .padding(16.dp)
                                            .width(150.dp)
                                            .shadow(elevation = 4.dp, shape = RoundedCornerShape(8.dp))
                                            .background(color = Color.White, shape = RoundedCornerShape(8.dp))
                                            .padding(16.dp)
                                    ) {
                                        Column(
                                            modifier = Modifier.padding(0.dp),
                                            verticalArrangement = Arrangement.Center,
                                            horizontalAlignment = Alignment.CenterHorizontally,

                                            ) {
                                            DropdownMenuItem(
                                                content = {
                                                    Row(
                                                        verticalAlignment = Alignment.CenterVertically,
                                                        horizontalArrangement = Arrangement.spacedBy(
                                                            10.dp
                                                        )
                                                    ) {
                                                        Icon(
                                                            painter = painterResource(id = R.drawable.xmark_circle),
                                                            contentDescription = "",
                                                            modifier = Modifier.size(15.dp),
                                                            tint = colorResource(id = R.color.melroRioMutedColor)
                                                        )
                                                        Text(
                                                            text = stringResource(id = R.string.GroupSharing_Operation_Remove),
                                                            modifier = Modifier,
                                                            color = Color.Unspecified,
                                                            style = TextStyle(
                                                                color = Color.Unspecified,
                                                                fontSize = 14.sp,
                                                                platformStyle = PlatformTextStyle(
                                                                    includeFontPadding = false
                                                                ),
                                                                lineHeightStyle = LineHeightStyle(
                                                                    alignment = LineHeightStyle.Alignment.Center,
                                                                    trim = LineHeightStyle.Trim.None
                                                                )
                                                            )
                                                        )
                                                        Spacer(modifier = Modifier.padding(5.dp))
                                                    }
                                                },
                                                onClick = {
                                                    selectedIndex.value = null
                                                    coroutineScope.launch {
                                                        // selectedItemIndex was captured when the popup was
                                                        // composed, and it indexes the list as it is when
                                                        // the coroutine runs.
                                                        removeSharing(context, groupSharingData, groupSharingData.value!![selectedItemIndex], group)
                                                    }
                                                }
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The account picker is composed only while the Sharing view is shown, and that is also
        // the only time the add-sharing action is in the toolbar.
        UbiAccountsProviderModifier(ubiAccountsProviderStateValue)
    }

    @Composable
    fun UbiChannelsView() {
        Column(
            modifier = Modifier
        ) {
            // This list is loaded by the LaunchedEffect on group, not on tab entry, so switching
            // back to Channels shows the list already loaded.
            val theGroupChannels = selfChannels.value
            if (theGroupChannels == null) {
                UbiLoadingPlaceHolderView()
            }
            else {
                if (theGroupChannels.isEmpty()) {
                    UbiEmptyDataView()
                }
                else {
                    // The same list is passed as both the shown and the reference channels, and
                    // the search text stays empty, so no filtering happens on this page.
                    UbiChannelsListView(
                        channels = theGroupChannels,
                        refChannels = theGroupChannels,
                        from = null,
                        onNavigateBack = onNavigateBack,
                        onNavigateChannel = onNavigateChannel,
                        onNavigateGateway = onNavigateGateway
                    )
                }
            }
        }
    }

    @Composable
    fun UbiExtendedView(module: UbiExtendedModule, group: UbiGroup) {

        // Replaces the parameter with the module's entry, filled in with default parameters and
        // this group's id under the key "groupId".
        val module = module.entryWithDefaultParams(
            context,
            mapOf(Pair("groupId", group.groupId))
        )

        // The web view receives a MutableState so it can react when the entry changes, without the
        // web view being created again.
        val urlState = remember {
            mutableStateOf(module)
        }

        // Keyed on the computed entry, so a new group id or a new module pushes the new entry into
        // urlState.
        LaunchedEffect(module) {
            urlState.value = module
        }

        // Remembered so the web view state survives recomposition of this tab.
        val h5State = remember {
            UbiH5State()
        }
        UbiWebViewV3(
            initString = urlState,
            h5State = h5State,
            onNavigate = UrlChangeIgnoredLambda,
            onNavigateBack = EmptyAction
        )
    }

    @Composable
    fun UbiPageContentView() {
        // The group is read once per composition from the view model state; the tab bar and tab
        // content appear only after it has loaded.
        if (group == null) {
            UbiLoadingPlaceHolderView()
        }
        else {
            // top nav bar
            buildTopNavBar(group)
            // build view
            when (selectedPage.value) {
                is Page.Channels -> {
                    UbiChannelsView()
                }
                is Page.Sharing -> {
                    UbiSharingView(group)
                }
                is Page.Extended -> {
                    // The cast is needed because selectedPage.value is read again here rather than
                    // captured once.
                    UbiExtendedView((selectedPage.value as Page.Extended).module, group)
                }
                else -> {

                }
            }
        }
        // The channel picker is composed in every state, including while the group is still
        // loading, so addChannel can open it from whichever tab added the action.
        UbiChannelsProviderModifier(
            providerState = ubiChannelsProviderStateValue
        )
    }

    // Runs when the view model delivers the group and again whenever the group value changes. It
    // sets the Channels toolbar to match the default tab and loads the group's channels.
    LaunchedEffect(group) {
        if (group != null) {
            val pageToolBarItems = mutableListOf<UbiGroupPageMenuItem>()
            // The same rule as the Channels tab button: groups marked as shared get no add-channel
            // action.
            if (!group.sharedAccessMark) {
                (pageToolBarItems).add(
                    UbiGroupPageMenuItem(
                        "add-channel",
                        R.string.GroupSharing_Operation_Create,
                        R.drawable.square_grid_3x1_folder_fill_badge_plus,
                        20.dp,
                        {
                            addChannel(
                                context,
                                selfChannels,
                                coroutineScope,
                                group,
                                selfChannels.value ?: listOf(),
                                ubiChannelsProviderStateValue
                            )
                        }
                    )
                )
            }
            toolBarItems.value = pageToolBarItems

            // This is the first load of the group's channels; after this only addChannel refreshes
            // them.
            loadGroupChannels(context, selfChannels, group)
        }
    }

    Scaffold(
        scaffoldState = rememberScaffoldState(),
        topBar = {
            if (toolBarItems.value.isNotEmpty()) {
                toolBarItems.value.forEach { toolbarItem ->
                    UbiNavigationBar(
                        title = group?.groupName ?: "",
                        onNavigateBack = onNavigateBack,
                        closeButtonCallback = toolbarItem.action,
                        closeButtonIcon = toolbarItem.icon,
                        closeButtonIconSize = toolbarItem.iconSize
                    )
                }
            }
            else {
                // The title is empty until the group loads, then shows the group name.
                UbiNavigationBar(
                    title = group?.groupName ?: "",
                    onNavigateBack = onNavigateBack
                )
            }
        }
    ) {
        // Applies the Scaffold's content padding so the page content starts below the top bar.
        Column(
            modifier = Modifier.padding(it)
        ) {
            UbiPageContentView()
        }
    }
}
