/*
 * Registers the SIM card list screen as an animated navigation destination, sliding in from the
 * right edge on entry and sliding out with a fade on exit. Navigation requests from the screen go
 * to the shared NavHostController, and back navigation is guarded so it runs at most once while
 * this destination stays composed.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards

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
fun NavGraphBuilder.registerRouteUbiMySIMCardsV2(navController: NavHostController) {
    // Both offsets equal the full width, so the screen enters from, and leaves toward, the right
    // edge.
    composable(route = UbiNavRoute.ubiMySIMCardList.route,
        enterTransition = {
            slideInHorizontally(
                animationSpec = spring(),
                initialOffsetX = { it }
            )
        },
        exitTransition = {
            slideOutHorizontally(targetOffsetX = { it }) + fadeOut(targetAlpha = 0f)
        }) { _ ->
        // Ensures navigateUp is only triggered once, even on repeated back clicks
        var isNavigateUpTriggered by remember {
            mutableStateOf(false)
        }

        UbiMySIMCardsView_V2(
            onNavigate = { navController.navigate(it) },
            onNavigateUp = {
                if (!isNavigateUpTriggered) {
                    // The flag is set before navigateUp, so a repeat click during the exit
                    // transition is ignored.
                    isNavigateUpTriggered = true
                    navController.navigateUp()
                }
            })
    }
}
