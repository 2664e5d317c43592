/*
 * Adds the login screen to a navigation graph: an extension on NavGraphBuilder registers LoginUi
 * under the login route through the animated composable builder.
 */
@file:JvmName("LoginUiRouteKt")

package com.melrorio.android.iotconsole.views.pages.login

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.navigation.NavGraphBuilder
import com.google.accompanist.navigation.animation.composable
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.registerRouteUbiLoginUi() {
  // No transitions are passed here, so this entry uses the builder's default arguments.
  composable(
    route = UbiNavRoute.login.route,
    content = {
      LoginUi()
    }
  )
}
