/*
 * Registers the animated navigation destination that shows a channel's inbound access logs. The
 * screen slides in from the right with a spring animation, then slides back out to the right while
 * fading. The view gets the current context, the route's arguments and a callback that pops the
 * back stack.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.google.accompanist.navigation.animation.composable
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.registerRouteUbiChannelAccessInLogsView(navController: NavHostController) {
    composable(route = UbiNavRoute.viewLogsAccessIn.route,
        enterTransition = {
            slideInHorizontally(animationSpec = spring()) { width -> width }
        },
        exitTransition = {
            slideOutHorizontally { width -> width } + fadeOut()
        }) { backStackEntry ->
        val context = LocalContext.current
        // Guards against navigating up more than once
        var navigateUpTriggered by remember { mutableStateOf(false) }
        UbiChannelAccessInLogsView(context, backStackEntry.arguments, {
            // Remember keeps the flag across recompositions, and nothing resets it, so repeated
            // callbacks from this entry pop the back stack only once.
            if (!navigateUpTriggered) {
                navigateUpTriggered = true
                navController.navigateUp()
            }
        })
    }
}
