/*
 * Registers the diagnose-device destination in a navigation graph. The screen slides in from the
 * right with a spring animation and leaves to the right while fading out. Its back callback calls
 * navigateUp on the passed controller at most once, guarded by a remembered flag.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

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
fun NavGraphBuilder.registerRouteDiagnoseDevice(navController: NavHostController) {
    // Offsets of 1 * it equal the full content width, so the page starts and ends just beyond the
    // right edge.
    composable(
        route = UbiNavRoute.diagnoseDevice.route,
        enterTransition = {
            slideInHorizontally(
                initialOffsetX = { 1 * it },
                animationSpec = spring()
            )
        },
        exitTransition = {
            slideOutHorizontally(targetOffsetX = { 1 * it }) + fadeOut(targetAlpha = 0f)
        }
    ) {
        // Guards against navigating up more than once on repeated back clicks
        var navigateUpTriggered by remember { mutableStateOf(false) }

        DiagnoseDeviceUi().Compose(
            onNavigateBack = {
                if (!navigateUpTriggered) {
                    // The flag is set before navigating, so a repeated back click while this entry
                    // is still shown finds it true and does nothing.
                    navigateUpTriggered = true
                    navController.navigateUp()
                }
            },
        )
    }
}
