/*
 * Builds the signed-in screen as a Scaffold whose bottom bar switches tabs through one
 * NavController and whose body is a NavHost with a destination for each tab returned by
 * UbiNavTabs.all. Destinations are registered by matching each tab's tag, and the Home tab's route
 * is the start destination. Home, Portal and Me send outward navigation to the caller's onNavigate
 * as URL strings. Home also gets lambdas that build gateway, channel and group routes. The MQTT
 * status reported by UbiGlobalJobHolder is kept in local state and copied into UbiGlobalMQTTStatus
 * whenever it changes.
 */
package com.melrorio.android.iotconsole.views.pages.authed

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.group.UbiGroup
import com.melrorio.android.iotconsole.environments.UbiGlobalMQTTStatus
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTClientStatus
import com.melrorio.android.iotconsole.views.pages.account.UbiAccountView
import com.melrorio.android.iotconsole.views.pages.h5_discovery.UbiH5DiscoveryView
import com.melrorio.android.iotconsole.views.pages.h5_help.UbiH5HelpView
import com.melrorio.android.iotconsole.views.pages.home.UbiHomeView
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import com.melrorio.android.iotconsole.views.pages.main.UbiGlobalJobHolder
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import com.melrorio.android.iotconsole.views.pages.main.UbiNavTabs
import com.melrorio.android.iotconsole.views.pages.portal.UbiPortalView

/**
 * Held at file level rather than in remember, so the search sheet survives the Home destination
 * leaving composition and is shared by every AuthedUi and BuildGraphForHome call in the process;
 * it starts as UbiSearchProviderPanelDataSheet.empty.
 */
private val search = mutableStateOf(UbiSearchProviderPanelDataSheet.empty)

@Composable
fun AuthedUi(
    onNavigate: (url: String) -> Unit,
    onNavigateBack: () -> Unit,
) {
    // Needed because the tab list comes from UbiNavTabs.all(appContext), which is called both for
    // the start route and for building the destinations.
    val appContext = LocalContext.current
    // One controller owns the tab back stack: the bottom bar reads its current entry and navigates
    // with it, and NavHost renders from it.
    val navHostController = rememberNavController()
    val scaffoldState = rememberScaffoldState()

    // Starts as Pending until UbiGlobalJobHolder reports through onStatusChange, and remember
    // keeps the value across recompositions of this function.
    var status by remember {
        mutableStateOf<UbiMQTTClientStatus>(UbiMQTTClientStatus.Pending)
    }
    // Keyed on status, so the block runs once on first composition with Pending and again after
    // each change, keeping the global UbiGlobalMQTTStatus in step with the latest value.
    LaunchedEffect(status, block = {
        UbiGlobalMQTTStatus.ubiGlobalMQTTStatus = status
    })

    Scaffold(
        modifier = Modifier.testTag("AuthedUi"),
        scaffoldState = scaffoldState,
        bottomBar = {
            AuthedUiBottomBar(
                navBackStateEntry = navHostController.currentBackStackEntryAsState(),
                onNavigate = { url ->
                    navHostController.navigate(url) {
                        // Popping up to the start destination (Home) keeps the stack at most the
                        // start destination plus the chosen tab, instead of letting it grow with
                        // each tab tap; saveState keeps the state of the popped tabs so it can be
                        // restored later.
                        popUpTo(navHostController.graph.findStartDestination().id) {
                            saveState = true
                            inclusive = false
                        }
                        // Tapping the tab already on top does not push a second copy, and
                        // restoreState brings back the state saved when that tab was last popped.
                        launchSingleTop = true
                        restoreState = true
                    }
                },
            )
        },
        content = { innerPaddings ->
            val currentRoute = UbiNavTabs
                .all(appContext)
                .firstOrNull { ubiNavRoute -> ubiNavRoute.tag == "UbiNavTabs_Home" }!!
                .route
            NavHost(
                navController = navHostController,
                startDestination = currentRoute,
                modifier = Modifier
                    .padding(innerPaddings)
                    .fillMaxSize(),
            ) {
                // Only the five tags listed in the when get a destination; a tab with any other
                // tag is skipped and its route has no destination in this graph. The start route
                // above is the Home tab's route, and its non-null assertion throws if no tab
                // carries that tag.
                UbiNavTabs.all(appContext).forEach { ubiNavRoute ->
                    when (ubiNavRoute.tag) {
                        "UbiNavTabs_Home" -> {
                            composable(ubiNavRoute.route) {
                                // The no-op handler consumes back presses on Home, Portal and Me,
                                // so back does not leave those tabs. Help and Discover install
                                // none, so back there falls through to the NavHost's own handling.
                                BackHandler(onBack = ::onBackDefaultHandler)
                                // Keyed on onNavigate so the lambda keeps its identity across
                                // recompositions and only changes when onNavigate does. The shared
                                // key may be null and is passed through as type.
                                val onNavigateToGateway = remember(onNavigate) {
                                    { ubiChannel: UbiChannel, gatewaySharedKey: String? ->
                                        onNavigate(
                                            UbiNavRoute.viewGateway.urlVirtualField(
                                                ubiChannel.channelId,
                                                type = gatewaySharedKey,
                                            )
                                        )
                                    }
                                }
                                // Channels use the same virtual-field URL builder as gateways but
                                // always pass a null type.
                                val onNavigateToChannel = remember(onNavigate) {
                                    { ubiChannel: UbiChannel ->
                                        onNavigate(
                                            UbiNavRoute.viewChannel.urlVirtualField(
                                                ubiChannel.channelId,
                                                type = null,
                                            )
                                        )
                                    }
                                }
                                // The route is groupInfo.url(groupId) followed by name, channel
                                // count and shared mark as extra path segments. For example, a
                                // group named "Lab" with 3 channels adds "/Lab/3/" plus the mark.
                                // The name is URL-encoded, so a "/" in it stays one segment.
                                val onNavigateToGroup = remember(onNavigate) {
                                    { ubiGroup: UbiGroup ->
                                        onNavigate(
                                            UbiNavRoute.groupInfo.url(ubiGroup.groupId) + "/" + Uri.encode(ubiGroup.groupName) + "/" + ubiGroup.totalChannels + "/" + ubiGroup.sharedAccessMark,
                                        )
                                    }
                                }
                                // Home receives the raw onNavigate and onNavigateBack alongside
                                // the three route-building lambdas, so the view can build its own
                                // URLs as well.
                                BuildGraphForHome(
                                    onNavigate = onNavigate,
                                    onNavigateBack = onNavigateBack,
                                    onNavigateGateway = onNavigateToGateway,
                                    onNavigateChannel = onNavigateToChannel,
                                    onNavigateGroup = onNavigateToGroup,
                                )
                            }
                        }
                        "UbiNavTabs_Help" -> {
                            composable(ubiNavRoute.route) {
                                BuildGraphForHelp()
                            }
                        }
                        "UbiNavTabs_Portal" -> {
                            composable(ubiNavRoute.route) {
                                BackHandler(onBack = ::onBackDefaultHandler)
                                BuildGraphForPortal(onNavigate = onNavigate)
                            }
                        }
                        "UbiNavTabs_Me" -> {
                            composable(ubiNavRoute.route) {
                                BackHandler(onBack = ::onBackDefaultHandler)
                                BuildGraphForMe(onNavigate = onNavigate)
                            }
                        }
                        "UbiNavTabs_Discover" -> {
                            composable(ubiNavRoute.route) {
                                BuildGraphForDiscovery()
                            }
                        }
                    }
                }
            }
            val onStatusChange = { newStatus: UbiMQTTClientStatus ->
                status = newStatus
            }
            UbiGlobalJobHolder(onStatusChange = onStatusChange)
        },
    )
}

/**
 * Fills the destination with a Box and hands the home view the file-level search state together
 * with all the navigation callbacks.
 */
@Composable
fun BuildGraphForHome(
    onNavigate: (url: String) -> Unit,
    onNavigateBack: () -> Unit,
    onNavigateGateway: (UbiChannel, gatewaySharedKey: String?) -> Unit,
    onNavigateChannel: (UbiChannel) -> Unit,
    onNavigateGroup: (UbiGroup) -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // A new UbiHomeView object is constructed on each recomposition here, so anything kept on
        // the instance is not carried across; the search state is passed in from file level
        // instead.
        UbiHomeView().Compose(
            search = search,
            onNavigate = onNavigate,
            onNavigateBack = onNavigateBack,
            onNavigateChannel = onNavigateChannel,
            onNavigateGateway = onNavigateGateway,
            onNavigateGroup = onNavigateGroup,
        )
    }
}

@Composable
fun BuildGraphForPortal(onNavigate: (url: String) -> Unit) {
    UbiPortalView(
        onNavigate = onNavigate,
    )
}

/**
 * Unlike the portal view, the account view is given fillMaxSize explicitly.
 */
@Composable
fun BuildGraphForMe(onNavigate: (url: String) -> Unit) {
    UbiAccountView(
        modifier = Modifier.fillMaxSize(),
        onNavigate = onNavigate,
    )
}

/**
 * Discovery and Help take no callbacks, so they cannot route through onNavigate.
 */
@Composable
fun BuildGraphForDiscovery() {
    UbiH5DiscoveryView()
}

@Composable
fun BuildGraphForHelp() {
    UbiH5HelpView()
}

// Swallows the system back press on the top-level tabs.
fun onBackDefaultHandler() {}
