/*
 * Adds the destination for UbiNavRoute.viewH5Page to a navigation graph with horizontal
 * animations. Its content is UbiH5PageViewNew, given the back stack entry's arguments, a callback
 * that navigates to a route string, and a callback that navigates up at most once.
 */
package com.melrorio.android.iotconsole.views.pages.h5_view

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
fun NavGraphBuilder.registerRouteUbiH5PageNew(
    navController : NavHostController
) {
    // When routeVirtualField is null, apply is skipped and no destination is registered.
    UbiNavRoute.viewH5Page.routeVirtualField?.apply {
        // The offset lambda returns the full width, so the page enters from the right edge; on
        // exit it slides right while fading.
        composable(
            route = this,
            enterTransition = {
                slideInHorizontally(
                    animationSpec = spring()
                ) { it }
            },
            exitTransition = {
                slideOutHorizontally(targetOffsetX = { it }) +
                        fadeOut()
            },
        ) { backStackEntry ->
            // Guards against navigating up more than once from this page
            var navigateUpTriggered by remember { mutableStateOf(false) }

            UbiH5PageViewNew(
                backStackEntry.arguments,
                { navigateByUrl->
                    navController.navigate(navigateByUrl)
                },
                {
                    // Without this check, a second call would also pop the destination below.
                    if (!navigateUpTriggered) {
                        navigateUpTriggered = true
                        navController.navigateUp()
                    }
                }
            )
        }
    }
}
