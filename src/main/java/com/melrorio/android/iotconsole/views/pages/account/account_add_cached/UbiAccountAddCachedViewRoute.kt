/*
 * Adds the cached-account screen to a navigation graph with slide animations, and lets the screen
 * leave by navigating up once.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.spring
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController

import com.google.accompanist.navigation.animation.composable
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.registerRouteUbiAccountAddCached(navController: NavHostController) {
  // Both slides use the full width as the offset, so the screen enters from off-screen right and
  // exits to the right while fading.
  composable(
    route = UbiNavRoute.ubiAddCachedAccount.route,
    enterTransition = { slideInHorizontally(animationSpec = spring()) { fullInt -> fullInt } },
    exitTransition = {
      slideOutHorizontally { fullInt -> fullInt } + fadeOut()
    },
  ) {
    // Remembered so the flag survives recomposition.
    val triggered = remember { mutableStateOf(false) }
    UbiAccountAddCachedView().Compose {
      // 避免返回操作被多次触发
      if (!triggered.value) {
        // Set before navigating, so a repeated callback during the exit animation does nothing.
        triggered.value = true
        navController.navigateUp()
      }
    }
  }
}
