/*
 * Adds the channel-rule screen to a navigation graph with a spring-animated horizontal slide-in.
 * It hands the back-stack entry's arguments to UbiChannelRulePageView and turns that view's back
 * callback into a single navigateUp on the shared controller.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.slideInHorizontally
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
fun NavGraphBuilder.registerRouteUbiChannelRulePageView(navController: NavHostController) {
    val route = UbiNavRoute.channelRule
    // If route.routeTasks is null, the function returns and no destination is added. Otherwise the
    // slide-in lambda returns the full width as its initial offset, so the screen enters from the
    // right edge.
    composable(
        route = route.routeTasks ?: return,
        enterTransition = {
            slideInHorizontally(
                animationSpec = spring()
            ) { it }
        }
    ) { navBackStateEntry ->
        val context = LocalContext.current
        // Remembered for this destination's composition, so the flag survives recomposition and
        // every back callback after the first is ignored.
        var navUpTriggered by remember {
            mutableStateOf(false)
        }
        UbiChannelRulePageView(context, navBackStateEntry.arguments, onNavigateBack = {
            // Navigate up only once, even if the callback fires repeatedly
            if (navUpTriggered) return@UbiChannelRulePageView
            navUpTriggered = true
            navController.navigateUp()
        })
    }
}
