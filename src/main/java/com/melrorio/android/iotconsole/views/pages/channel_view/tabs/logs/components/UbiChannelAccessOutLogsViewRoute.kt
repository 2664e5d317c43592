/*
 * Registers the Out access-log destination in the navigation graph, with a spring slide-in and a
 * slide-out plus fade. The destination passes the current context and the back stack entry's
 * arguments to UbiChannelAccessOutLogsView, together with a callback that navigates up.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.spring
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.google.accompanist.navigation.animation.composable
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.registerRouteUbiChannelAccessOutLogsView(navController: NavHostController) {
    composable(
        route = UbiNavRoute.viewLogsAccessOut.route,
        enterTransition = { slideInHorizontally(spring()) { it } },
        exitTransition = { slideOutHorizontally { it } + fadeOut() }
    ) {
        val context = LocalContext.current
        // Guards against navigating up more than once
        val navigateUpTriggered = remember { mutableStateOf(false) }
        UbiChannelAccessOutLogsView(
            context,
            it.arguments,
            {
                // The flag is remembered for as long as this destination stays composed. A second
                // navigateUp, for example from a repeated tap during the exit transition, would
                // pop a further back stack entry.
                if (!navigateUpTriggered.value) {
                    navigateUpTriggered.value = true
                    navController.navigateUp()
                }
            }
        )
    }
}
