/*
 * Registers the authenticated main UI as a navigation destination that appears with no enter
 * animation. It only fades out when the next destination is the login route, and it wires the UI's
 * navigation callbacks to the shared controller.
 */
package com.melrorio.android.iotconsole.views.pages.authed

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController

import com.google.accompanist.navigation.animation.composable
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

/**
 * [AuthedUi]
 */
@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.registerRouteUbiAuthedUi(
    navController: NavHostController,
) = composable(
    route = UbiNavRoute.authed.route,
    enterTransition = { EnterTransition.None },
    exitTransition = {
        when (targetState.destination.route) {
            // Any other target returns null, which leaves the exit animation to the navigation
            // host's default.
            UbiNavRoute.login.route -> { fadeOut(targetAlpha = 0f) }
            else -> null
        }
    }
) {
    var navigateUpTriggered by remember {
        mutableStateOf(false)
    }
    // Forward navigation passes the route straight to the controller with no guard, so only going
    // back is deduplicated.
    AuthedUi(
        onNavigate = { navController.navigate(it) },
        onNavigateBack = {
            if (!navigateUpTriggered) {
                navigateUpTriggered = true
                navController.navigateUp()
            }
        }
    )
}
