/*
 * Registers the about screen as an animated navigation destination whose back callback navigates
 * up at most once for each entry into composition.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_about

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
fun NavGraphBuilder.registerRouteUbiAccountAbout(navController : NavHostController) =this.composable(route = UbiNavRoute.ubiAccountAbout.route,
    enterTransition = {
        slideInHorizontally(spring()) { it }
    },
    exitTransition = {
        slideOutHorizontally { it } + fadeOut()
    }
) {
    // Guards against navigating up more than once on repeated back clicks
    var navigateUpTriggered by remember { mutableStateOf(false) }

    // The flag is set before navigateUp is called, so a repeat tap during the exit animation finds
    // it already true and does nothing.
    UbiAccountAboutView().Compose {
        if(!navigateUpTriggered) {
            navigateUpTriggered = true
            navController.navigateUp()
        }
    }
}
