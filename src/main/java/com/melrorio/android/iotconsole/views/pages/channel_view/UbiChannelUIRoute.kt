/*
 * Registers the channel page as an animated navigation destination and wires its callbacks to the
 * NavHostController. Plain navigation goes to the given URL, back navigation pops at most once,
 * and gateway navigation builds a viewGateway URL from the channel's channelId and the passed
 * string.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController

import com.google.accompanist.navigation.animation.composable
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.registerRouteUbiChannelUI(navController: NavHostController) {
    // The route is nullable; when it is null, no destination is added to the graph.
    val route = UbiNavRoute.viewChannel.routeVirtualField
    route?.let {
        // The offsets are the full width, so the page enters from one screen to the right and
        // exits sliding right over 10 ms while fading.
        composable(route = it,
            enterTransition = {
            slideInHorizontally(
                initialOffsetX =  { it },
                animationSpec = spring()
            )
        }, exitTransition = { slideOutHorizontally(
            targetOffsetX =  { it },
            animationSpec = tween(durationMillis = 10, easing = FastOutSlowInEasing)
        ) + fadeOut() }) { entity ->
            // Guards against navigating up more than once
            var navigateUpTriggered by remember { mutableStateOf(false) }
            // The back-stack entry's arguments become the bundle, so route arguments reach the
            // page view.
            UbiChannelUI(
                bundle = entity.arguments, onNavigate = { url ->
                navController.navigate(url)
            }, onNavigateBack = {
                if (!navigateUpTriggered) {
                    // Setting the flag before navigateUp means a repeated back press while this
                    // entry leaves pops nothing further.
                    navigateUpTriggered = true
                    navController.navigateUp()
                }
            }, onNavigateGateway = { gw, url ->
                val gatewayUrl = UbiNavRoute.viewGateway.urlVirtualField(
                    gw.channelId,
                    url,
                )
                navController.navigate(gatewayUrl)
            }
            )
        }
    }
}
