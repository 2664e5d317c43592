/*
 * Shows a home screen: a scaffold with a top bar above one sub view, chosen by the current
 * navigation tab. The caller owns the search sheet as a MutableState. The top bar and every sub
 * view read it, and the top bar and the channel and gateway sub views write back to it by copying
 * in only pattern and filterType. The tab is kept in saveable state, restored through a saver that
 * works by key. Sub views push their context actions into local state that the top bar displays,
 * and navigation to channels, gateways, groups and other routes goes straight to the caller's
 * callbacks.
 */
package com.melrorio.android.iotconsole.views.pages.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.melrorio.android.iotconsole.components.ubi_home_context_actions.UbiHomeContextAction
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.group.UbiGroup
import com.melrorio.android.iotconsole.views.pages.home.components.UbiHomeViewTopBar
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels.UbiMyChannelsView
import com.melrorio.android.iotconsole.views.pages.home.sub_views.my_gateways.UbiMyGatewaysView
import com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups.UbiMyGroupsView
import com.melrorio.android.iotconsole.views.pages.home.sub_views.other_channels.UbiOthersChannelsView
import com.melrorio.android.iotconsole.views.pages.home.sub_views.other_groups.UbiOthersGroupsView

class UbiHomeView {

    /**
     * Kept as a field, so one My Channels view object lives as long as this UbiHomeView and is
     * reused on every recomposition of Compose.
     */
    val ubiMyChannelsListUi = UbiMyChannelsView()

    /**
     * The search MutableState belongs to the caller: this method reads it and assigns new values
     * to it, but never swaps out the state holder itself.
     */
    @Composable
    fun Compose(
        search: MutableState<UbiSearchProviderPanelDataSheet>,
        modifier: Modifier = Modifier,
        onNavigate: (String) -> Unit,
        onNavigateBack: () -> Unit,
        onNavigateChannel: (UbiChannel) -> Unit,
        onNavigateGateway: (UbiChannel, String?) -> Unit,
        onNavigateGroup: (UbiGroup) -> Unit
    ) {
        // Remembered so that Scaffold receives the same state object on every recomposition.
        val scaffoldState = rememberScaffoldState()
        val reloadCounter = remember { mutableStateOf(0) }
        // Set by the shown sub view through onContextActionsChange and handed to the top bar;
        // starts empty.
        val contextActions = remember {
            mutableStateOf<List<UbiHomeContextAction>>(value = listOf())
        }
        // The tab is saved as its key, so it survives configuration changes and saved-state
        // restoration instead of resetting on each recreation.
        val currentHomeNavItem = rememberSaveable(
            stateSaver = ubiHomeNavItemSaver
        ) {
            // On first composition the tab is the first item of ofCurrent(); first() throws
            // NoSuchElementException if that list is empty.
            mutableStateOf(UbiHomeNavItem.ofCurrent().first())
        }

        // The caller's modifier comes first, then the UbiHomeUi test tag that UI tests can look
        // up, then fillMaxSize.
        Scaffold(
            modifier = modifier
                .testTag("UbiHomeUi")
                .fillMaxSize(),
            scaffoldState = scaffoldState
        ) { innerPadding ->
            Column(
                modifier = Modifier.padding(innerPadding)
            ) {
                // Remembered, so the panels the top bar hosts survive recomposition.
                val topBar = remember { UbiHomeViewTopBar() }
                // onNavigateTo does not navigate: it writes the chosen pattern and filterType into
                // the shared search, which recomposes the sub view below with the new search.
                // Create requests go unchanged to the caller's onNavigate. Changing the tab only
                // sets currentHomeNavItem and does not clear contextActions, so the previous tab's
                // actions stay shown until the new sub view reports its own.
                topBar.Compose(
                    modifier = Modifier.fillMaxWidth(),
                    currentHomeNavItem = currentHomeNavItem.value,
                    dataSheet = search.value,
                    actions = contextActions.value,
                    onNavItemChanged = {
                        currentHomeNavItem.value = it
                    },
                    onNavigateTo = {
                        search.value = search.value.copy(
                            pattern = it.pattern,
                            filterType = it.filterType
                        )
                    },
                    onNavigateCreateTo = onNavigate
                )
                // Only the matching branch is composed, so switching tabs takes the previous sub
                // view out of composition. A nav item not matched below falls into the empty else
                // branch and shows only the top bar.
                when (currentHomeNavItem.value) {
                    UbiHomeNavItem.MyChannels -> {
                        // Each onSearchChange in this when keeps every other field of the data
                        // sheet and replaces only pattern and filterType, the same merge the top
                        // bar's onNavigateTo uses.
                        ubiMyChannelsListUi.Compose(
                            modifier = Modifier.fillMaxSize(),
                            search = search.value,
                            onNavigateBack = onNavigateBack,
                            onNavigateChannel = onNavigateChannel,
                            onNavigateGateway = onNavigateGateway,
                            onContextActionsChange = {
                                contextActions.value = it
                            },
                            onSearchChange = {
                                search.value = search.value.copy(
                                    pattern = it.pattern,
                                    filterType = it.filterType
                                )
                            }
                        )
                    }
                    UbiHomeNavItem.OthersChannels -> {
                        UbiOthersChannelsView(
                            search = search.value,
                            onContextActionsChange = {
                                contextActions.value = it
                            },
                            onNavigateBack = onNavigateBack,
                            onNavigateChannel = onNavigateChannel,
                            onNavigateGateway = onNavigateGateway,
                            onSearchChange = {
                                search.value = search.value.copy(
                                    pattern = it.pattern,
                                    filterType = it.filterType
                                )
                            }
                        )
                    }
                    // The group views get no onSearchChange callback, so on these tabs the search
                    // changes only through the top bar.
                    UbiHomeNavItem.MyGroups -> {
                        UbiMyGroupsView(
                            modifier = Modifier.fillMaxSize(),
                            search = search.value,
                            onNavigateGroup = onNavigateGroup,
                            onContextActionsChange = {
                                contextActions.value = it
                            }
                        )
                    }
                    UbiHomeNavItem.OthersGroups -> {
                        UbiOthersGroupsView(
                            search = search.value,
                            onNavigateGroup = onNavigateGroup,
                            onContextActionsChange = {
                                contextActions.value = it
                            }
                        )
                    }
                    UbiHomeNavItem.MyGateways -> {
                        UbiMyGatewaysView(
                            modifier = Modifier.fillMaxSize(),
                            search = search.value,
                            onContextActionsChange = {
                                contextActions.value = it
                            },
                            onNavigateBack = onNavigateBack,
                            onNavigateChannel = onNavigateChannel,
                            onNavigateGateway = onNavigateGateway,
                            onSearchChange = {
                                search.value = search.value.copy(
                                    pattern = it.pattern,
                                    filterType = it.filterType
                                )
                            }
                        )
                    }
                    else -> {}
                }
                // Reading reloadCounter.value here makes this column recompose whenever the
                // counter changes. The Spacer is emitted only for negative values, so at the
                // starting value of 0 nothing is added.
                if (reloadCounter.value < 0) {
                    Spacer(modifier = Modifier)
                }
            }
        }
    }

    // saves the current nav item by its key
    private val ubiHomeNavItemSaver = Saver<UbiHomeNavItem, String>(
        save = {
            it.key
        },
        restore = { key ->
            UbiHomeNavItem.ofCurrent().firstOrNull() {
                // Looks for the saved key in the current ofCurrent() list; if no item has that
                // key, UbiHomeNavItem.default is restored instead of failing. Although declared
                // below Compose, this property is set when the object is constructed, so it is
                // ready before Compose first runs.
                it.key == key
            } ?: UbiHomeNavItem.default
        }
    )
}
