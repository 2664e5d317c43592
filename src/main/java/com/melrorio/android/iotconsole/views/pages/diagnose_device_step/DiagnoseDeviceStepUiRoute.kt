/*
 * Registers the diagnose-device step as an animated navigation destination that slides in from the
 * right edge with a spring animation, and slides back out to the right while fading. Its content
 * shows DiagnoseDeviceStepUi and gives it a close callback that navigates up at most once.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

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
fun NavGraphBuilder.registerRouteDiagnoseDeviceStep(navController: NavHostController) =
    composable(
        route = UbiNavRoute.diagnoseDevice2.route,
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
        //用一个变量记录是否返回
        var navUp by remember{ mutableStateOf(false) }
        // The callback can be invoked more than once, so the remembered navUp flag lets only the
        // first call act.
        DiagnoseDeviceStepUi().Compose{
            //关闭当前导航
            if(!navUp){
                // The flag is set before navigateUp, so a later close call, while this entry stays
                // composed, pops nothing further.
                navUp = true
                navController.navigateUp()
            }
        }
    }
