/*
 * Registers the countdown task list destination on the navigation graph with animated transitions:
 * it slides in from the right on enter, and slides out to the right while fading on exit. The
 * screen receives the back stack entry's arguments, a callback that navigates by route string, and
 * a back callback. That back callback is guarded by a remembered flag, so `navigateUp` runs at
 * most once while this entry stays composed.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.countdown

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.google.accompanist.navigation.animation.composable
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.registerRouteUbiCountdownTasksList(navController: NavHostController) {

    composable(
         route = UbiNavRoute.viewCountdownTasks.route,
        enterTransition = {
            slideInHorizontally(animationSpec = spring(), initialOffsetX = { it })
        },
        exitTransition = {
            slideOutHorizontally(targetOffsetX = { it }) + fadeOut()
        },
    ) { backStackEntry ->
        var navigateUpCalled by remember { mutableStateOf(false) }
        // The arguments are passed as-is and may be null when the route carries none.
        UbiCountdownTasksList(
            backStackEntry.arguments,
            onNavigate = { routeString ->
                navController.navigate(routeString)
            },
            onNavigateBack = {
                if (!navigateUpCalled) {
                    // The flag is set before navigating, so repeated back requests during the exit
                    // animation cannot pop more entries.
                    navigateUpCalled = true
                    navController.navigateUp()
                }
            }
        )
    }
}
