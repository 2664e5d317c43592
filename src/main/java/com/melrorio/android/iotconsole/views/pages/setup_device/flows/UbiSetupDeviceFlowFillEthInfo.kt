/*
 * Builds the device-setup screen where the user picks how the Ethernet port gets its address and,
 * for a static setup, types the addresses in. The entry composable creates every piece of form
 * state and passes the same MutableState holders down to the field and button composables, so an
 * edit in any child is what goAhead later reads. The button stays disabled until the confirmation
 * checkbox is ticked. When tapped, it copies the values into the view model's current form, checks
 * static addresses, and then either advances the flow or shows the error in a dialog.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_input.UbiCheckbox
import com.melrorio.android.iotconsole.components.ubi_input.UbiCheckboxStyle
import com.melrorio.android.iotconsole.components.ubi_input.UbiPicker
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.extensions.string.isIPv4
import com.melrorio.android.iotconsole.extensions.string.isIPv6
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.ui.ubiAddDeviceTitle
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.shared.UbiGuideInsertEth
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceIPAllocationType
import kotlinx.coroutines.launch

/**
 * Holds no state or members of its own; everything lives in the companion so the composables can
 * be called like top-level functions.
 */
class UbiSetupDeviceFlowFillEthInfo {
    companion object {
        /**
         * Entry point of this step: owns all form state and lays out header, picker, optional
         * static fields, guide and confirm button in one scrolling column.
         */
        @Composable
        fun UbiSetupDeviceFlow_FillEthInfo(innerPaddings: PaddingValues) {
            val context = LocalContext.current
            // Starts as DHCP, so the static address fields are hidden until the user picks Static
            // in the picker.
            var ethType = remember { mutableStateOf(SetupDeviceIPAllocationType.DHCP) }
            // All address fields start empty and are kept by remember across recompositions only;
            // they are not saved across configuration changes or process death.
            val ethIP = remember { mutableStateOf("") }
            val ethMask = remember { mutableStateOf("") }
            val ethGateway = remember { mutableStateOf("") }
            val ethDNS1 = remember { mutableStateOf("") }
            val ethDNS2 = remember { mutableStateOf("") }
            // Gates the go-ahead button: it is enabled only while this is true, and it starts
            // false on every entry to the screen.
            val wifiUserConfirm = remember { mutableStateOf(false) }

            // when this view disappear, reset the wifiUserConfirm state
            DisposableEffect(Unit) {
                onDispose {
                    wifiUserConfirm.value = false
                }
            }

            // The outer padding from the scaffold is applied first, then 12dp on each side;
            // vertical scrolling keeps the button reachable when the five static fields expand the
            // form past the screen height.
            Column(
                modifier = Modifier
                    .padding(innerPaddings)
                    .padding(horizontal = 12.dp)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally

            ) {
                // Title and explanation text come first, then the illustration, then the form.
                TopInfo()
                CenterImage()

                // Start alignment here lines the picker up with the left edge, unlike the centred
                // outer column.
                Column(
                    modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The options come from SetupDeviceIPAllocationType.all, so the picker's
                    // callback value is cast back to that type. A value of any other type would
                    // throw ClassCastException.
                    UbiPicker(
                        ethType.value,
                        SetupDeviceIPAllocationType.all,
                        prefixIcon = {
                            Text(
                                text = stringResource(R.string.eth_type_hint),
                                color = UbiAppStyle.styleSheet.melroRioSecondaryColor,
                                style = MaterialTheme.typography.body1

                            )
                        },
                    ) { ethType.value = it as SetupDeviceIPAllocationType }
                }

                // Draws nothing while the type is DHCP; when Static it shows five editable fields
                // that write straight into these shared states.
                UbiEthInfo(ethIP, ethMask, ethGateway, ethDNS1, ethDNS2, ethType)

                // Guide shown in both DHCP and Static modes, below the optional fields.
                UbiGuideInsertEth(modifier = Modifier.padding(top = 10.dp))

                // Receives the same state holders so that the button's handler validates exactly
                // what the fields show.
                UbiCheckboxAndButtonColumn(
                    wifiUserConfirm,
                    context,
                    ethType, ethIP, ethMask, ethGateway, ethDNS1, ethDNS2
                )
            }
        }

        /**
         * Static header: localized title and explanatory text separated by 20dp spacers, with
         * another 20dp below before the image.
         */
        @Composable
        private fun TopInfo() {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(20.dp))
                Text(
                    text = stringResource(id = R.string.FillEthInfo_Title),
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    style = TextStyle.ubiAddDeviceTitle
                )

                Spacer(modifier = Modifier.height(20.dp))
                Text(
                    text = stringResource(id = R.string.FillEthInfo_Info),
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    fontSize = 16.sp,
                )

                Spacer(modifier = Modifier.height(20.dp))
            }
        }

        /**
         * Decorative illustration; the null content description makes accessibility services skip
         * it.
         */
        @Composable
        private fun CenterImage() {
            Image(
                painter = painterResource(id = R.drawable.fill_wifi_info),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth()
            )
        }

        /**
         * Renders the static-address inputs only when the selected type is Static. Switching back
         * to DHCP hides the fields but keeps whatever was typed, and goAhead still copies those
         * hidden values into the form.
         */
        @Composable
        private fun UbiEthInfo(
            ethIP: MutableState<String>,
            ethMask: MutableState<String>,
            ethGateway: MutableState<String>,
            ethDNS1: MutableState<String>,
            ethDNS2: MutableState<String>,
            ethType: MutableState<SetupDeviceIPAllocationType>
        ) {
            if (ethType.value == SetupDeviceIPAllocationType.Static) {
                // Label is the literal "IP" followed by the localized input word; the other four
                // labels are fully localized.
                UbiTextField(
                    text = ethIP.value,
                    prefixIcon = {
                        Text(
                            text = "IP ${stringResource(R.string.input)}",
                            color = UbiAppStyle.styleSheet.melroRioSecondaryColor,
                            style = MaterialTheme.typography.body1

                        )
                    },
                    onValueChange = {
                        ethIP.value = it
                    })

                // Mask field; its text is later checked with the same address tests as the IP, not
                // as a prefix length.
                UbiTextField(
                    text = ethMask.value,
                    prefixIcon = {
                        Text(
                            text = "${stringResource(R.string.eth_mask)} ${stringResource(R.string.input)}",
                            color = UbiAppStyle.styleSheet.melroRioSecondaryColor,
                            style = MaterialTheme.typography.body1
                        )
                    },
                    onValueChange = {
                        ethMask.value = it
                    })

                UbiTextField(
                    text = ethGateway.value,
                    prefixIcon = {
                        Text(
                            text = "${stringResource(R.string.eth_gateway)} ${stringResource(R.string.input)}",
                            color = UbiAppStyle.styleSheet.melroRioSecondaryColor,
                            style = MaterialTheme.typography.body1
                        )
                    },
                    onValueChange = {
                        ethGateway.value = it
                    })

                // DNS1 is required in Static mode, while DNS2 below may be left blank.
                UbiTextField(
                    text = ethDNS1.value,
                    prefixIcon = {
                        Text(
                            text = "${stringResource(R.string.eth_dns1)} ${stringResource(R.string.input)}",
                            color = UbiAppStyle.styleSheet.melroRioSecondaryColor,
                            style = MaterialTheme.typography.body1
                        )
                    },
                    onValueChange = {
                        ethDNS1.value = it
                    })

                UbiTextField(
                    text = ethDNS2.value,
                    prefixIcon = {
                        Text(
                            text = "${stringResource(R.string.eth_dns2)} ${stringResource(R.string.input)}",
                            color = UbiAppStyle.styleSheet.melroRioSecondaryColor,
                            style = MaterialTheme.typography.body1
                        )
                    },
                    onValueChange = {
                        ethDNS2.value = it
                    })
            }
        }

        /**
         * Commits the entered values to the shared setup form, validates them when the type is
         * Static, and moves the setup flow to its next state. Any exception thrown along the way,
         * whether a validation failure or one raised by nextState, is caught and shown to the
         * user, so nothing escapes to the launching coroutine.
         */
        internal suspend fun goAhead(
            context: Context,
            ethType: MutableState<SetupDeviceIPAllocationType>,
            ethIP: MutableState<String>,
            ethMask: MutableState<String>,
            ethGateway: MutableState<String>,
            ethDNS1: MutableState<String>,
            ethDNS2: MutableState<String>
        ) {
            try {
                // Values are written into the form before validation, so the form holds the user's
                // latest input even when a check below throws.
                val flow = UbiSetupDeviceViewModel.currentFlowDataForm
                flow.apply {
                    this.ethType = ethType.value
                    this.ethIP = ethIP.value
                    this.ethMask = ethMask.value
                    this.ethGateway = ethGateway.value
                    this.ethDNS1 = ethDNS1.value
                    this.ethDNS2 = ethDNS2.value
                }
                // Assigns the updated form back through the view model property so its setter sees
                // the change.
                UbiSetupDeviceViewModel.currentFlowDataForm = flow

                // DHCP skips every check and goes straight to nextState.
                if (flow.ethType == SetupDeviceIPAllocationType.Static) {
                    // A field passes if it reads as either an IPv4 or an IPv6 address. With a null
                    // field both safe calls yield null, which is not true, so the field fails and
                    // the shared InvalidEthernetParams error is thrown; the message does not say
                    // which field failed.
                    if (flow.ethIP?.isIPv4() != true && flow.ethIP?.isIPv6() != true) {
                        throw UbiError.InvalidEthernetParams
                    }

                    // The mask must pass the same address test as the IP, and either family is
                    // accepted independently of the IP's family.
                    if (flow.ethMask?.isIPv4() != true && flow.ethMask?.isIPv6() != true) {
                        throw UbiError.InvalidEthernetParams
                    }

                    // The gateway gets the same either-family test; nothing checks that it shares
                    // the IP's family or subnet.
                    if (flow.ethGateway?.isIPv4() != true && flow.ethGateway?.isIPv6() != true) {
                        throw UbiError.InvalidEthernetParams
                    }

                    // DNS1 gets the same either-family test as the other required fields.
                    if (flow.ethDNS1?.isIPv4() != true && flow.ethDNS1?.isIPv6() != true) {
                        throw UbiError.InvalidEthernetParams
                    }

                    // DNS2 is optional, only validated when filled in
                    if (flow.ethDNS2.isNullOrEmpty() == false &&
                        (flow.ethDNS2?.isIPv4() != true && flow.ethDNS2?.isIPv6() != true)
                    ) {
                        // Example: DNS2 left blank skips this check, while a non-blank DNS2 that
                        // is neither an IPv4 nor an IPv6 address ends up here.
                        throw UbiError.InvalidEthernetParams
                    }
                }
                // Reached only for DHCP or when every static check passed; only then does the flow
                // advance.
                UbiSetupDeviceViewModel.nextState(context)
            } catch (e: Exception) {
                // The exception itself is handed to the dialog dispatcher, and the user stays on
                // this screen to correct the input.
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            }
        }

        /**
         * Confirmation checkbox plus the go-ahead button whose enabled flag follows the checkbox
         * state.
         */
        @Composable
        private fun UbiCheckboxAndButton(
            wifiUserConfirm: MutableState<Boolean>,
            context: Context,
            ethType: MutableState<SetupDeviceIPAllocationType>,
            ethIP: MutableState<String>,
            ethMask: MutableState<String>,
            ethGateway: MutableState<String>,
            ethDNS1: MutableState<String>,
            ethDNS2: MutableState<String>
        ) {
            // The scope is tied to this composable's place in the composition, so a running
            // goAhead is cancelled if the screen leaves the composition.
            val coroutineScope = rememberCoroutineScope()
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Toggling writes straight into the shared confirmation state, which recomposes
                // the button below with the new enabled value.
                UbiCheckbox(
                    checked = wifiUserConfirm.value,
                    onCheckedChange = {
                        wifiUserConfirm.value = it
                    },
                    style = UbiCheckboxStyle.Circle,
                    foregroundColor = colorResource(id = R.color.melroRioBlueColor),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 20.dp),
                    label = stringResource(id = R.string.FillEthInfo_Confirm)
                )

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // goAhead is a suspend function, so the click launches it in the remembered
                    // scope instead of calling it directly from the click callback.
                    Button(
                        onClick = {
                            coroutineScope.launch {
                                goAhead(context, ethType, ethIP, ethMask, ethGateway, ethDNS1, ethDNS2)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp)
                            .height(48.dp),
                        enabled = wifiUserConfirm.value,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                            contentColor = Color.White
                        )
                    ) {
                        Text(stringResource(id = R.string.go_ahead))
                    }
                }
            }
        }

        /**
         * Wrapper that places the checkbox and button in a start-aligned column and passes every
         * state holder through unchanged.
         */
        @Composable
        private fun UbiCheckboxAndButtonColumn(
            wifiUserConfirm: MutableState<Boolean>,
            context: Context,
            ethType: MutableState<SetupDeviceIPAllocationType>,
            ethIP: MutableState<String>,
            ethMask: MutableState<String>,
            ethGateway: MutableState<String>,
            ethDNS1: MutableState<String>,
            ethDNS2: MutableState<String>
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                UbiCheckboxAndButton(wifiUserConfirm, context, ethType, ethIP, ethMask, ethGateway, ethDNS1, ethDNS2)
            }
        }
    }
}
