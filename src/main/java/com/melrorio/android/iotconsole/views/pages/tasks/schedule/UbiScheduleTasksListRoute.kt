/*
 * Adds the scheduler task list destination to an animated navigation graph. The screen slides in
 * from the right with a spring and slides out while fading. A remembered flag lets `navigateUp`
 * run at most once, so repeated back requests during the exit animation do not pop extra entries.
 * The flag is never reset, so it stays true for as long as this entry's composition lives.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.schedule

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeOut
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
fun NavGraphBuilder.registerRouteUbiScheduleTasksList(navController: NavHostController) {
    composable(
        route = UbiNavRoute.viewScheduleTasks.route,
        enterTransition = { slideInHorizontally(animationSpec = spring()) { it } },
        exitTransition = { slideOutHorizontally { it }.plus(fadeOut()) }
    ) {
        var navigationInProgress by remember {
            mutableStateOf(false)
        }

        val navigateBack: () -> Unit = {
            if (navigationInProgress.not()) {
                navigationInProgress = true
                navController.navigateUp()
            }
        }
        UbiScheduleTasksList(
            arguments = it.arguments,
            onNavigate = { routeUrl ->
                navController.navigate(routeUrl)
            },
            onNavigateBack = navigateBack,
        )
    }
}
