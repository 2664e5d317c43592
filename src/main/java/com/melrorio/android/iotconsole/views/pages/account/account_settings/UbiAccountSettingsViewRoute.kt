/*
 * Registers the account settings screen as an animated navigation destination that slides in from
 * the right edge by its full width with a spring and leaves by sliding back out to the right while
 * fading. Its content renders the settings view with a back callback that pops the back stack at
 * most once.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_settings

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

/**
 * [UbiAccountSettingsView]
 */
@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.registerRouteUbiAccountSettings(
    navController: NavHostController,
) = composable(
    route = UbiNavRoute.ubiAccountSettings.route,
    enterTransition = {
        slideInHorizontally(
            initialOffsetX = { it },
            animationSpec = spring()
        )
    },
    exitTransition = {
        slideOutHorizontally(
            targetOffsetX = { it },
        ) + fadeOut(targetAlpha = 0f)
    }
) {
    // The flag is remembered for this back stack entry, so it survives recompositions while the
    // screen is still shown.
    var navigateUpTriggered by remember {
        mutableStateOf(false)
    }
    UbiAccountSettingsView().Compose(onNavigateBack = {
        if (!navigateUpTriggered) {
            navigateUpTriggered = true
            // The guard makes repeated back taps before the screen leaves call navigateUp only
            // once, rather than popping further destinations.
            navController.navigateUp()
        }
    })
}
