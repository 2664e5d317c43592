/*
 * Registers the inbox screen as an animated navigation destination that slides in from the right
 * edge and slides out to the right while fading. Its back callback pops the stack at most once for
 * each composition of the destination.
 */
package com.melrorio.android.iotconsole.views.pages.inbox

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
fun NavGraphBuilder.registerRouteUbiInbox(
    navController: NavHostController
) {
    // For the horizontal slides, "it" is the full width, so the screen enters from one width to
    // the right and exits to the same place.
    composable(
        route = UbiNavRoute.viewInbox.route,
        enterTransition = {
            slideInHorizontally( animationSpec = spring(), initialOffsetX = { it })
        },
        exitTransition = {
            slideOutHorizontally( targetOffsetX = { it }) + fadeOut()
        }
        ) {
            // Guards against navigating up more than once
            var closeCalled by remember { mutableStateOf(false) }
            fun onClose() {
                if(closeCalled) return
                // The flag is held with remember, so it stays set across recompositions and resets
                // only when this destination is composed afresh.
                closeCalled = true
                navController.navigateUp()
            }
            UbiInboxView(onNavigateBack = { onClose() })
    }
}
