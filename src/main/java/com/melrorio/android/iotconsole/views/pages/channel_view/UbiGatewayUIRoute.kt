/*
 * Registers the virtual-field gateway screen in a navigation graph, but only when its route
 * pattern exists. The screen slides in with a spring and out quickly with a fade. Its callbacks
 * send navigation requests to the shared controller, and one of them builds a virtual-field URL
 * from a channel id and a field.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.google.accompanist.navigation.animation.composable
import com.google.accompanist.pager.ExperimentalPagerApi
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

@ExperimentalAnimationApi
@ExperimentalComposeUiApi
@ExperimentalMaterialApi
@ExperimentalPagerApi
fun NavGraphBuilder.registerRouteUbiGatewayUI(navController: NavHostController) {
    // If routeVirtualField is null, no destination is added and navigating to it would fail.
    UbiNavRoute.viewGateway.routeVirtualField?.let {
        // The offset lambdas return the full width, so the screen enters from and exits past the
        // right edge; the exit slide lasts 10 ms.
        composable(it, enterTransition = { slideInHorizontally(spring()) { it } }, exitTransition = {
            slideOutHorizontally(tween(10, 0, FastOutSlowInEasing)) { it } + fadeOut()
        })
        {
            // The flag is remembered across recompositions, so repeated back taps during the exit
            // animation do not pop extra entries.
            var triggerNavigateUp by remember { mutableStateOf(false) }

            // The bundle is the back stack entry's arguments, which may be null.
            UbiGatewayUI(
                bundle = it.arguments,
                onNavigate = { url -> navController.navigate(url) },
                // Only the first navigate-up request is handled
                onNavigateBack = { if (!triggerNavigateUp) {
                    triggerNavigateUp = true
                    navController.navigateUp()
                }  },
                onNavigateGateway = { channel, field ->
                    val url = UbiNavRoute.viewGateway.urlVirtualField(channel.channelId, field)
                    navController.navigate(url)
                })
        }
    }
}
