/*
 * Registers the SIM card info destination. The page slides in from the right edge on a spring and
 * slides back out to the right while fading. The destination composes UbiSIMCardPageView with the
 * back-stack entry's arguments, whose "id" the page reads as the ICCID.
 */
package com.melrorio.android.iotconsole.views.pages.sim_card_view

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.spring
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController

import com.google.accompanist.navigation.animation.composable
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

/**
 * The accompanist animated composable and its transition lambdas belong to the experimental
 * animation API.
 */
@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.registerRouteUbiSIMCardInfo(
    navController: NavHostController
) {
    // An offset of { it } is the full width, so the page starts and ends just off the right edge.
    composable(
        route = UbiNavRoute.SIMCardInfo.route,
        enterTransition = {
            slideInHorizontally(
                initialOffsetX = { it },
                animationSpec = spring()
            )
        },
        exitTransition = {
            slideOutHorizontally(
                targetOffsetX = { it }
            ) + fadeOut()
        }
    ) {
        // Read here and passed down, so the page and its loadData use this entry's context.
        val context = LocalContext.current
        // Only the first navigateUp call pops this entry.
        val navigateUpTriggered = remember { mutableStateOf(false) }
        // arguments come from the back-stack entry and carry the route's id parameter.
        UbiSIMCardPageView(
            context = context,
            arguments = it.arguments,
            onNavigateBack = {
                if (!navigateUpTriggered.value) {
                    // Set before navigateUp, so a second back tap during the exit animation finds
                    // it true and does nothing.
                    navigateUpTriggered.value = true
                    navController.navigateUp()
                }
            }
        )
    }
}
