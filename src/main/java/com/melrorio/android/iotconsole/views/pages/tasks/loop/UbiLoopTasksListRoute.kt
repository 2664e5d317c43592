/*
 * Registers the loop-tasks list screen as an animated navigation destination under the route from
 * UbiNavRoute.viewLoopTasks, sliding in from the right edge with a spring and leaving to the right
 * while fading out. UbiLoopTasksList receives the back stack entry's arguments and sends any route
 * it asks for to the NavHostController. Navigate-up is guarded by a remembered flag, so repeated
 * back requests pop the stack only once.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.loop

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.spring
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.google.accompanist.navigation.animation.composable
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.registerRouteUbiLoopTasksList(navController: NavHostController) {
    composable(
        route = UbiNavRoute.viewLoopTasks.route,
        enterTransition = {
            slideInHorizontally(
                animationSpec = spring(),
                initialOffsetX = { fullWidth -> fullWidth }
            )
        },
        exitTransition = {
            slideOutHorizontally(targetOffsetX = { fullWidth -> fullWidth }) +
                    fadeOut()
        }
    ) { navBackStackEntry ->
        /**
         * route: UbiLoopTasksList
         */
        var isNavigateUpTriggered by remember {
            // Starts false so the first back request from this screen is honored.
            mutableStateOf(false)
        }
        UbiLoopTasksList(
            navBackStackEntry.arguments,
            onNavigate = { route ->
                navController.navigate(route)
            },
            onNavigateBack = {
                if (!isNavigateUpTriggered) {
                    // Set before navigateUp so a second back tap during the exit animation is
                    // ignored instead of popping another destination.
                    isNavigateUpTriggered = true
                    navController.navigateUp()
                }
            }
        )
    }
}
