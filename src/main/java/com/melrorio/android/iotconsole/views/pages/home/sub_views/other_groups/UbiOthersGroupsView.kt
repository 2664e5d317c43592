/*
 * Shows the groups shared to the current user as a searchable list that can be refreshed by
 * pulling. On first composition it fetches the sharings on the IO dispatcher, builds the group
 * list from them and clears the home context actions. A second effect rebuilds the filtered list
 * whenever the groups or the search pattern change. A loading placeholder shows until the filtered
 * list exists, and load errors go to the app's error dialog.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.other_groups

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_home_context_actions.UbiHomeContextAction
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.group.UbiGroup
import com.melrorio.android.iotconsole.entities.group.UbiGroupSharing
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.home.components.groups_list.UbiGroupsListView
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UbiOthersGroupsView(
    search: UbiSearchProviderPanelDataSheet = UbiSearchProviderPanelDataSheet.empty,
    onNavigateGroup: (UbiGroup) -> Unit,
    onContextActionsChange: (List<UbiHomeContextAction>) -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Stays null until a fetch succeeds; the first effect loads only while it is null.
    val groupsSharing = remember { mutableStateOf<List<UbiGroupSharing>?>(null) }
    val groups = remember { mutableStateOf<List<UbiGroup>?>(null) }
    // Stays null until the filter effect runs on a non-null group list, which keeps the
    // placeholder visible until then.
    val groupsFiltered = remember { mutableStateOf<List<UbiGroup>?>(null) }

    suspend fun loadData() {
        try {
            groupsSharing.value = withContext(Dispatchers.IO) {
                UbiGroupSharing.listGroupsSharedToMe(context)
            }
            // Sharings whose group cannot be read are skipped
            groups.value = groupsSharing.value!!.mapNotNull {
                return@mapNotNull try {
                    it.group
                } catch (e: Exception) {
                    null
                }
            }
        } catch (e: Exception) {
            // A failed fetch leaves the state unchanged: on first load the placeholder stays, and
            // on refresh the old list stays.
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }

    LaunchedEffect(Unit) {
        if (groupsSharing.value == null) {
            loadData()
        }
        coroutineScope.launch { onContextActionsChange(listOf()) }
    }

    // The match ignores case, so the pattern "lab" keeps "Main LAB", and an empty pattern keeps
    // every group.
    LaunchedEffect(groups.value, search.pattern) {
        groupsFiltered.value =
            groups.value?.filter { it.groupName.contains(search.pattern, true) }

    }


    if (groupsFiltered.value != null) {
        // Both the pull gesture and the list's own refresh reload the data, and the new groups
        // value then re-runs the filter effect.
        PageHelper.BuildPullRefreshBox(Modifier, onRefresh = { loadData() }) {
            UbiGroupsListView(
                groups = groupsFiltered.value!!,
                onNavigateGroup = onNavigateGroup,
                onRefresh = { loadData() }
            )
        }
    } else {
        UbiLoadingPlaceHolderView()
    }
}
