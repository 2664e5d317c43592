/*
 * Renders the device-setup step that guides the user to enable SIM auto mode, and advances the
 * setup flow once the user may continue. On first composition, a LaunchedEffect reads two values
 * from UbiSetupDeviceViewModel into remembered state: whether the SIM is built in, and the guide
 * text. TopInfo shows the title and that text, and CenterImage sizes a square area for the guide
 * animation. Only when the SIM is not built in, InsertSIMCardConfirm shows a checkbox that writes
 * to the same userConfirm state. That state enables the button, which launches goAhead to move the
 * view model to its next state.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiCheckbox
import com.melrorio.android.iotconsole.components.ubi_input.UbiCheckboxStyle
import com.melrorio.android.iotconsole.services.ui.ubiAddDeviceTitle
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.shared.UbiGuideInsertSIMCard
import kotlinx.coroutines.launch

class UbiSetupDeviceFlowGuideEnableSIMAutoMode {

    companion object {

        @Composable
        fun UbiSetupDeviceFlow_GuideEnableSIMAutoMode(innerPaddings: PaddingValues) {

            val context = LocalContext.current
            val corScope = rememberCoroutineScope()
            // Typed as Any because the guide text can be a plain String or an Int string resource
            // id. It starts as an empty String, so TopInfo takes its String branch until the
            // effect loads the real value.
            val guideInfoResString = remember { mutableStateOf<Any>("") }
            // Starts false, so the button stays disabled until the effect finds a built-in SIM or
            // the user ticks the checkbox.
            val userConfirm = remember { mutableStateOf(false) }

            // Init UI.
            LaunchedEffect(Unit) {

                // A device with a built-in SIM card needs no user confirmation.
                userConfirm.value = UbiSetupDeviceViewModel.isBuiltInSIMCard(context)

                // Load the guide info text (a string or a string resource id).
                val srs = UbiSetupDeviceViewModel.setupDeviceResourceManager
                // If the resource manager is null, this falls back to an empty String, which keeps
                // TopInfo on its String branch.
                guideInfoResString.value = srs?.resolveInfoGuideEnableSIMAutoMode() ?: ""
            }

            // Start the ui.
            Column(
                modifier = Modifier
                    .padding(innerPaddings)
                    .padding(horizontal = 12.dp)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // Top - area.
                TopInfo(guideInfoResString)

                // Center - guide image.
                CenterImage()

                // Bottom -  insert SIM card.
                Column (
                    modifier = Modifier
                        .padding(top = 20.dp, bottom = 30.dp),
                    horizontalAlignment = Alignment.Start
                ) {

                    // Ask for confirmation only when there is no built-in SIM card.
                    if (!UbiSetupDeviceViewModel.isBuiltInSIMCard(context)) {
                        // With a built-in SIM this is skipped, and userConfirm was already set
                        // true by the effect, so the button is enabled without a checkbox.
                        InsertSIMCardConfirm(userConfirm)
                    }

                }

                Row {
                    // enabled reads userConfirm.value during composition, so toggling the checkbox
                    // recomposes the button with the new enabled state.
                    Button(
                        onClick = {
                            corScope.launch {
                                // goAhead is a suspend function and needs a coroutine. corScope
                                // comes from rememberCoroutineScope, so the launched work is
                                // cancelled if this screen leaves composition.
                                goAhead(context)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(all = 12.dp)
                            .height(48.dp),
                        enabled = userConfirm.value,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = colorResource(R.color.melroRioBlueColor),
                            contentColor = Color.White
                        )
                    ) {
                        Text(text = stringResource(id = R.string.UI_CommonGoAhead))
                    }
                }
            }
        }

        @Composable
        private fun TopInfo(guideInfoResString: MutableState<Any>) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(20.dp))

                Text(
                    text = stringResource(R.string.GuideEnableSIMAutoMode_Title),
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    style = TextStyle.ubiAddDeviceTitle
                )

                Spacer(modifier = Modifier.height(height = 20.dp))

                Text(
                    text = if (guideInfoResString.value is String) {
                        guideInfoResString.value as String
                    } else {
                        stringResource(guideInfoResString.value as Int)
                    },
                    modifier = Modifier
                        .padding(horizontal = 20.dp),
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    fontSize = 16.sp
                )

                Spacer(modifier = Modifier.height(height = 20.dp))
            }
        }

        @Composable
        private fun CenterImage() {
            // Twice the 40dp horizontal padding that the Box below applies, so the area left
            // matches the Box's inner width.
            val subtractWidthDp = 40.dp * 2
            // Example: on a 400dp-wide screen, this gives 400dp minus 80dp, which is 320dp.
            val subtractWidth = (LocalConfiguration.current.screenWidthDp.dp - subtractWidthDp)
            val density = LocalDensity.current

            // Converted to pixels here and back to dp in the modifier below, so the value ends up
            // unchanged, and the image area is as tall as it is wide (320dp by 320dp in the
            // example).
            val refHeight = with(density) { subtractWidth.toPx() }

            Box(
                modifier = Modifier
                    .padding(horizontal = 40.dp)
                    .fillMaxWidth()
                    .heightIn(min = 100.dp)
            ){
                // heightIn keeps at least 100dp. On a screen narrower than 180dp, that minimum is
                // larger than the computed square side.
                val modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 100.dp)
                    .height(with(density) { refHeight.toDp() })
                val srs = UbiSetupDeviceViewModel.setupDeviceResourceManager
                // When the resource manager is null, nothing is drawn, and the Box keeps only its
                // 100dp minimum height.
                srs?.ResolveGIFGuideEnableSIMAutoMode(modifier)
            }
        }

        @Composable
        private fun InsertSIMCardConfirm(userConfirm: MutableState<Boolean>) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Shared instructions for inserting the SIM card, shown above the confirmation
                // checkbox.
                UbiGuideInsertSIMCard()

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.Center
                ) {
                    UbiCheckbox(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 20.dp, horizontal = 20.dp),
                        checked = userConfirm.value,
                        label = stringResource(R.string.GuideEnableSIMAutoMode_Confirm),
                        style = UbiCheckboxStyle.Circle,
                        foregroundColor = colorResource(R.color.melroRioBlueColor)
                    ) {
                        // Stores the new checked state, which enables or disables the button in
                        // the parent composable.
                        userConfirm.value = it
                    }
                }
            }
        }

        /**
         * Only forwards the context to the view model's nextState. It is suspend because nextState
         * is called as a suspend call.
         */
        private suspend fun goAhead(context: Context) {
            UbiSetupDeviceViewModel.nextState(context)
        }
    }
}
