package com.melrorio.android.iotconsole.views.pages.setup_device

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.spring
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.google.accompanist.navigation.animation.composable
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

/**
 * The screen draws the step held in the view model's current flow state; the QR code and channel
 * id come from UbiSetupDeviceViewModel.prepare, called before navigating here.
 */
@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.registerRouteUbiSetupDevice(navController: NavHostController) =
    composable(
        route = UbiNavRoute.setupDevice.route,
        enterTransition = {
            slideInHorizontally(
                animationSpec = spring(),
                initialOffsetX = { it },
            )
        },
        exitTransition = {
            slideOutHorizontally(
                targetOffsetX = { it },
            ) + fadeOut()
        },
    ) {
        val state = UbiSetupDeviceViewModel.currentFlowState.collectAsState()
        UbiSetupDeviceView().Compose(state.value, navController)
    }
