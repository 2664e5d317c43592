/*
 * Registers the account profile screen as an animated navigation destination and connects its
 * callbacks to the given controller. Forward navigation goes straight to the controller, while
 * back navigation is guarded by remembered state.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_profile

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
fun NavGraphBuilder.registerRouteUbiAccountProfile(navController: NavHostController) {
    // Both offset lambdas return the full width, so the screen enters from the right edge on a
    // spring and leaves toward the right while fading.
    composable(
        route = UbiNavRoute.ubiAccountProfile.route,
        enterTransition = {
            slideInHorizontally(
                animationSpec = spring()
            ) { initialOffsetX -> initialOffsetX }
        },

        exitTransition = {
            slideOutHorizontally { targetOffsetX -> targetOffsetX } + fadeOut()
        }
    ) {
        // Kept with remember, so the flag survives recomposition and resets only when this
        // destination leaves composition.
        var isNavigateUp by remember { mutableStateOf(false) }
        UbiAccountProfileView().Compose(
            onNavigate = { navController.navigate(it) },
            onNavigateBack = {
                // Navigate up only once, even if back is triggered repeatedly
                if (!isNavigateUp) {
                    // The flag is set before navigateUp, so a second back event during the exit
                    // animation cannot pop the screen underneath as well.
                    isNavigateUp = true
                    navController.navigateUp()
                }
            }
        )
    }
}
