/*
 * Adds the task page to the navigation graph: it slides in from the right and slides out with a
 * fade. Back navigation from the page goes up at most once.
 */
package com.melrorio.android.iotconsole.views.pages.tasks

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.google.accompanist.navigation.animation.composable
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.registerRouteUbiTaskPageView(navController: NavHostController) {
    // The page is added only when the route string exists.
    UbiNavRoute.Companion.viewTask.routeTasks?.let { viewRoute ->
        composable(route = viewRoute, enterTransition = {
            slideInHorizontally(animationSpec = spring()) { it }
        }, exitTransition = {
            slideOutHorizontally { it } + fadeOut()
        }) { backStackEntry ->
            val context = LocalContext.current
            // Because of remember, the flag lasts for this entry's composition, so repeated back
            // callbacks during the exit animation call navigateUp just once.
            val navigateUpTriggered = remember { mutableStateOf(false) }
            // The raw navigation arguments are passed through, and the page parses its own ids
            // from them.
            UbiTaskPageView(context, backStackEntry.arguments, onNavigateBack = {
                if (!navigateUpTriggered.value) {
                    navigateUpTriggered.value = true
                    navController.navigateUp()
                }
            })
        }
    }
}
