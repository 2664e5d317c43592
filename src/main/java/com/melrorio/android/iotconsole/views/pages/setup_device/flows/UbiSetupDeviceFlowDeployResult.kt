/*
 * Shows the outcome of the device-setup deploy step as a Compose screen, with a success or failure
 * layout and the buttons that fit each. On entering composition it reads the setup view model
 * once: whether the last error is null and whether the fill-info state is available. These two
 * values pick the layout and whether a "back to fill info" button appears. The buttons either
 * navigate with the passed NavHostController or call view model transitions (first state,
 * fill-info state) inside a coroutine. Everything goes through static members of
 * UbiSetupDeviceViewModel, so this screen reads and changes state shared with the other steps of
 * the setup flow.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; its companion object groups the screen's composables and the suspend
 * helpers behind its buttons.
 */
class UbiSetupDeviceFlowDeployResult {
    companion object {
        /**
         * Screen entry point. Outer padding comes from the caller's scaffold via innerPaddings,
         * and vertical scroll lets the buttons stay reachable on short screens.
         */
        @Composable
        fun UbiSetupDeviceFlow_DeployResult(innerPaddings: PaddingValues, navController: NavHostController) {
            val context = LocalContext.current
            val coroutineScope = rememberCoroutineScope()
            // Stays null until the LaunchedEffect below runs. Because the branch below tests `==
            // true`, null is handled like false, so the failure layout is what gets composed
            // before the effect sets this value.
            var resultOk by remember { mutableStateOf<Boolean?>(null) }
            // Also null until the effect runs, and `== true` hides the extra button while it is
            // null or false.
            var hasBackToFillInfoButton by remember { mutableStateOf<Boolean?>(null) }
            // One-shot guards for the two navigating buttons. They are never cleared, so each
            // button navigates at most once while this screen stays in composition.
            var navigateUpTriggered by remember { mutableStateOf(false) }
            var navigateUpTriggeredClose by remember { mutableStateOf(false) }
            // Keyed on Unit, so it runs once per entry into composition. The values are copied
            // into local state rather than observed, so later changes to lastError do not switch
            // the layout.
            LaunchedEffect(Unit) {
                hasBackToFillInfoButton = UbiSetupDeviceViewModel.hasFillInfoState()
                resultOk = UbiSetupDeviceViewModel.lastError.value == null
            }
            Column(
                modifier = Modifier
                    .padding(innerPaddings)
                    .padding(horizontal = 12.dp)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (resultOk == true) {
                    ScreenForSuccess()
                    Button(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp)
                            .height(48.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                            contentColor = Color.White
                        ),
                        onClick = {
                            if (!navigateUpTriggeredClose) {
                                // Read at click time, so the channel id is whatever the view
                                // model's form holds when Done is pressed.
                                val formData = UbiSetupDeviceViewModel.currentFlowDataForm

                                // With no channel id the click does nothing and the guard stays
                                // false, so Done can be pressed again later.
                                formData.channelId?.let { channelId ->
                                    navigateUpTriggeredClose = true
                                    // Pops this screen first and then pushes the channel view.
                                    // With this order the channel view sits where the result
                                    // screen was, and back from it does not return here.
                                    navController.navigateUp()
                                    val route = UbiNavRoute.viewChannel.urlVirtualField(channelId, null)
                                    navController.navigate(route)
                                }
                            }
                        },
                    ) {
                        Text(
                            text = stringResource(R.string.Button_Done),
                            fontSize = 20.sp,
                        )
                    }
                } else {
                    // Gets the Context so that a UbiError can build its message from app
                    // resources.
                    ScreenForFailure(context)
                    Button(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp)
                            .height(48.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                            contentColor = Color.White
                        ),
                        onClick = {
                            coroutineScope.launch {
                                // Runs in the composition's coroutine scope, so leaving the screen
                                // cancels a transition that is still in progress.
                                reset(context)
                            }
                        },
                    ) {
                        Text(
                            text = stringResource(R.string.Button_Reset),
                            fontSize = 20.sp,
                        )
                    }
                    // Offered only on failure, and only when the view model reported a fill-info
                    // state on entry.
                    if (hasBackToFillInfoButton == true) {
                        Button(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp)
                                .height(48.dp)
                                .border(
                                    1.dp,
                                    colorResource(id = R.color.melroRioButtonBackgroundColor),
                                    RoundedCornerShape(8.dp)
                                ),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = UbiAppStyle.styleSheet.melroRioBackgroundColor,
                                contentColor = UbiAppStyle.styleSheet.melroRioTextColor
                            ),
                            onClick = {
                                coroutineScope.launch {
                                    backToFillInfoState(context)
                                }
                            },
                        ) {
                            Text(
                                text = stringResource(R.string.Button_BackToFillInfo),
                                fontSize = 20.sp,
                            )
                        }
                    }
                }
                // Outside the if/else, so Back is shown under both outcomes.
                Button(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp)
                        .height(48.dp)
                        .border(
                            1.dp,
                            colorResource(id = R.color.melroRioButtonBackgroundColor),
                            RoundedCornerShape(8.dp)
                        ),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = UbiAppStyle.styleSheet.melroRioBackgroundColor,
                        contentColor = UbiAppStyle.styleSheet.melroRioTextColor
                    ),
                    onClick = {
                        if (!navigateUpTriggered) {
                            // Set before navigateUp, so a second tap that arrives before
                            // recomposition cannot pop another destination.
                            navigateUpTriggered = true
                            navController.navigateUp()
                        }
                    },
                ) {
                    Text(
                        text = stringResource(R.string.Button_UbiBack),
                        fontSize = 20.sp,
                    )
                }
            }
        }

        /**
         * Title and optional subtitle, both centred and drawn in the style sheet's text colour.
         */
        @Composable
        private fun TopInfo(title: String, subtitle: String = "") {
            Column(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    textAlign = TextAlign.Center,
                    style = TextStyle(fontSize = 16.sp)
                )
                // An empty subtitle means "none", so no empty Text takes up space.
                // ScreenForFailure relies on this while its message is still blank.
                if (subtitle != "") {
                    Text(
                        text = subtitle,
                        color = UbiAppStyle.styleSheet.melroRioTextColor,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }

        /**
         * The 90dp horizontal padding on each side limits the image width, and heightIn keeps at
         * least 100dp of vertical space. The image is decorative, so it has a null content
         * description.
         */
        @Composable
        private fun CenterImage(painter: Painter) {
            Box(
                Modifier
                    .heightIn(min = 100.dp)
                    .padding(horizontal = 90.dp)
            ) {
                Image(
                    painter = painter,
                    contentDescription = null,
                )
            }
        }

        /**
         * Success layout: image and title only, with no subtitle.
         */
        @Composable
        private fun ScreenForSuccess() {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CenterImage(painterResource(R.drawable.img_setup_device_success))
                TopInfo(
                    title = stringResource(R.string.DeployResult_Title_Success),
                )
            }
        }

        /**
         * Failure layout. The subtitle carries the last error's text when there is any.
         */
        @Composable
        private fun ScreenForFailure(context: Context) {
            // Starts empty, so the failure title shows alone until the effect below fills in the
            // text.
            var msg by remember { mutableStateOf("") }

            LaunchedEffect(Unit) {
                var errorText = ""
                // A null lastError leaves errorText empty. This is what happens when the failure
                // branch composes during the first frame, before resultOk is set.
                UbiSetupDeviceViewModel.lastError.value?.let {
                    // UbiError builds its own text from the Context. Other throwables use their
                    // message, and a null message leaves the subtitle hidden.
                    if (it is UbiError) {
                        errorText = it.message(context)
                    } else {
                        it.message?.let { message ->
                            errorText = message
                        }
                    }
                }
                // One assignment at the end, so msg changes once and recomposes once.
                msg = errorText
            }

            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CenterImage(painterResource(R.drawable.img_setup_device_failure))
                TopInfo(
                    title = stringResource(R.string.DeployResult_Title_Failure),
                    subtitle = msg,
                )
            }
        }

        /**
         * Suspends while the view model moves the flow back to its first state. The caller
         * launches it from the Reset button.
         */
        private suspend fun reset(context: Context) {
            UbiSetupDeviceViewModel.gotoFirstState(context)
        }

        /**
         * Suspends while the view model returns the flow to the fill-info step. It is reachable
         * only through the button gated by hasBackToFillInfoButton.
         */
        private suspend fun backToFillInfoState(context: Context) {
            UbiSetupDeviceViewModel.backToFillInfoState(context)
        }
    }
}
