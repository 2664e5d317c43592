/*
 * Registers the virtual field edit page in the navigation graph with animated transitions and
 * connects its back action to the NavHostController. If
 * UbiNavRoute.channelVirtualField.routeVirtualField is null, run is skipped and no destination is
 * added. The page receives the back stack entry's arguments and the current Compose context.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.google.accompanist.navigation.animation.composable
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.registerRouteUbiChannelVirtualFieldPageView(navController: NavHostController) {
    UbiNavRoute.channelVirtualField.routeVirtualField?.run {
        composable(
            route = this,
            enterTransition = {
                slideInHorizontally(
                    animationSpec = spring(),
                    initialOffsetX = { it },
                )
            },
            exitTransition = {
                slideOutHorizontally(
                    targetOffsetX = { it },
                ) + fadeOut()
            },
        ) { backStackEntry ->
            // Guards against navigating up more than once.
            var isJustNavigateUp by remember { mutableStateOf(false) }
            UbiChannelVirtualFieldPageView(
                context = LocalContext.current,
                arguments = backStackEntry.arguments,
                onNavigateBack = {
                    if (!isJustNavigateUp) {
                        // The flag is set before navigateUp, so repeated taps during the exit
                        // animation find it true, and remember keeps it across recompositions.
                        isJustNavigateUp = true
                        navController.navigateUp()
                    }
                },
            )
        }
    }
}
