/*
 * Adds the register destination to a navigation graph, wiring RegisterUi's navigation requests to
 * the given NavHostController.
 */
package com.melrorio.android.iotconsole.views.pages.register

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.google.accompanist.navigation.animation.composable
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.registerRouteUbiRegisterUi(navController: NavHostController) {
    composable(
        route = UbiNavRoute.register.route
    ) {
        // Each route string that RegisterUi emits is passed directly to navigate, with no check of
        // its own.
        RegisterUi { url ->
            navController.navigate(url)
        }
    }
}
