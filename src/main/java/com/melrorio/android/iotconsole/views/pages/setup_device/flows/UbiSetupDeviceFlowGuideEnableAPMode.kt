/*
 * Shows a setup-flow page that guides the user to put a device into AP mode, then lets them
 * confirm and move on. The entry composable asks the view model's resource manager, once when the
 * page enters composition, for a guide text that fits the current network mode. That text can be a
 * string resource id or a raw string, and it is kept in remembered state next to a confirmation
 * flag. TopInfo renders the text, and CenterImage asks the same manager to draw a GIF sized from
 * the screen width. The Next button works only while the checkbox is ticked, and it calls goAhead
 * to move the shared view model to its next state.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiCheckbox
import com.melrorio.android.iotconsole.components.ubi_input.UbiCheckboxStyle
import com.melrorio.android.iotconsole.services.ui.ubiAddDeviceTitle
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel

import kotlinx.coroutines.launch

/**
 * Holds no state of its own; every member lives in the companion object and is reached through it.
 */
class UbiSetupDeviceFlowGuideEnableAPMode {

    companion object {

        /**
         * innerPaddings is applied before the extra 12dp horizontal padding, so the content stays
         * inside whatever insets the caller passes.
         */
        @Composable
        fun UbiSetupDeviceFlow_GuideEnableAPMode(innerPaddings: PaddingValues) {

            // executions
            val context = LocalContext.current
            // The scope is tied to this composition, so a goAhead launched from it is cancelled if
            // the page leaves composition before nextState returns.
            val coroutineScope = rememberCoroutineScope()

            // delegated property - res_string id or raw_string
            val guideInfoResString = remember { mutableStateOf<Any?>("") }

            // checkbox_status
            val userConfirm = remember { mutableStateOf(false) }

            // Keyed on Unit, so it runs once each time the page enters composition and does not
            // rerun if deviceNetworkMode changes while the page is shown. Until it finishes, the
            // initial "" is displayed. A null resource manager falls back to "", so TopInfo still
            // gets a String.
            LaunchedEffect(Unit) {
                // resolve the info string (string resource id or raw string) for the current network mode
                guideInfoResString.value = UbiSetupDeviceViewModel.setupDeviceResourceManager?.resolveInfoGuideEnableAPMode(UbiSetupDeviceViewModel.currentFlowDataForm.deviceNetworkMode) ?: ""
            }

            DisposableEffect(Unit) {
                onDispose {
                    // reset the confirmation when the page leaves the composition
                    userConfirm.value = false
                }
            }

            // Children stack from the top in a fixed order: guide text, image, confirmation
            // checkbox, then the Next button.
            Column (
                modifier = Modifier
                    .padding(innerPaddings)
                    .padding(horizontal = 12.dp)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // top_info sec
                TopInfo(guideInfoResString)

                // center_image sec
                CenterImage()

                // checkbox sec
                UbiCheckbox(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 20.dp),
                    checked = userConfirm.value,
                    label = stringResource(R.string.GuideEnableAPMode_Confirm),
                    style = UbiCheckboxStyle.Circle,
                    foregroundColor = colorResource(id = R.color.melroRioBlueColor),
                    onCheckedChange = { userConfirm.value = it },
                )

                // bottom_action sec
                Row (
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {

                    // Disabled until userConfirm is true, so a click is only possible after the
                    // checkbox is ticked. After the page is disposed, the flag starts over at
                    // false.
                    Button(
                        onClick = {
                            coroutineScope.launch {
                                // goAhead suspends, so it has to run inside the coroutine scope
                                // and cannot be called directly from the click lambda.
                                goAhead(context)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp)
                            .height(48.dp),
                        enabled = userConfirm.value,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            text = "Next",
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp
                        )
                    }

                }

            }

        }

        /**
         * Receives the state holder rather than its value, so reading value here makes this
         * section recompose when the LaunchedEffect replaces the placeholder.
         */
        @Composable
        private fun TopInfo(guideInfoResString: MutableState<Any?>) {
            Column (
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {

                Spacer(Modifier.height(20.dp))

                Text(
                    text = stringResource(R.string.GuideEnableAPMode_Title),
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    style = TextStyle.ubiAddDeviceTitle
                )

                Spacer(Modifier.height(20.dp))

                val guideInfo = guideInfoResString.value
                // Precondition: the value must be a String or an Int resource id. "" is shown as
                // empty text, and an Int is looked up with stringResource.
                val guideInfoString = if (guideInfo is String) guideInfo else stringResource(guideInfo as Int)
                Text(
                    text = guideInfoString,
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    fontSize = 16.sp,
                    lineHeight = 36.sp,
                )

                Spacer(Modifier.height(20.dp))

            }
        }

        @Composable
        private fun CenterImage() {
            Box (
                modifier = Modifier
                    .padding(horizontal = 40.dp)
                    .fillMaxWidth()
                    .heightIn(min = 100.dp)
            ) {

                // Computes a square image area: its height equals the screen width minus both
                // horizontal paddings. For example, a 360dp-wide screen gives 360 - 80 = 280dp of
                // height.
                val imageModifier = run {

                    // Must match the 40.dp horizontal padding on the Box above; if one changes,
                    // change the other too, or the image will no longer match the width it is
                    // given.
                    val defaultPadding = 40 // the padding has been specified by the "padding()" above

                    val containerWidthDp = LocalConfiguration.current.screenWidthDp.dp - (defaultPadding * 2).dp
                    // Converting to pixels here and back to dp below returns the same width value,
                    // which is then used as the height.
                    val containerHeightPx = with(LocalDensity.current) { containerWidthDp.toPx() }

                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 100.dp)
                        .height(height = with(LocalDensity.current) { containerHeightPx.toDp() })
                }

                // If the resource manager is null, nothing is drawn, but the Box still takes at
                // least 100dp of height.
                UbiSetupDeviceViewModel.setupDeviceResourceManager?.ResolveGIFGuideEnableAPMode(imageModifier, UbiSetupDeviceViewModel.currentFlowDataForm.deviceNetworkMode)

            }
        }

        /**
         * Hands the Context to the view model and suspends until nextState returns; advancing the
         * flow happens entirely in the view model.
         */
        private suspend fun goAhead(context: Context) {
            UbiSetupDeviceViewModel.nextState(context)
        }

    }

}
