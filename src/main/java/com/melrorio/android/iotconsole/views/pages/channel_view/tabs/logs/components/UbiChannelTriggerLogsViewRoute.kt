/*
 * Adds the trigger logs destination to a navigation graph, sliding in from the right edge with a
 * spring and sliding back out while fading. Its content hands the current context and the back
 * stack entry's arguments to UbiChannelTriggerLogsView. It turns that view's back request into at
 * most one navigateUp.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components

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

@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.registerRouteUbiChannelTriggerLogsView(
    navController: NavHostController
) {
    composable(
        route = UbiNavRoute.viewLogsTrigger.route,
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
        val context = LocalContext.current
        // The remembered flag survives recomposition and is never cleared, so repeated back
        // requests, such as taps during the exit animation, call navigateUp only once.
        val navigateUpTriggered = remember { mutableStateOf(false) }
        UbiChannelTriggerLogsView(
            context = context,
            arguments = it.arguments,
            onNavigateBack = {
                if (!navigateUpTriggered.value) {
                    navigateUpTriggered.value = true
                    navController.navigateUp()
                }
            }
        )
    }
}
