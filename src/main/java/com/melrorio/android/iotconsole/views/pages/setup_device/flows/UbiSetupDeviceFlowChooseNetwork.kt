/*
 * Lets the user pick how a device being set up will reach the network, and how the phone will talk
 * to it during setup. The entry composable keeps the support flags and the chosen setup method as
 * remembered MutableState objects. It hands them to initSupportFlags once, then to BuildAsGrids,
 * which redraws whenever they change. Tapping a network cell or the OK button launches
 * setDeviceNetworkModeAndGoAhead. That call rewrites the shared view-model form, runs a SIM check
 * for the automatic SIM mode, and advances the flow. Tapping the centre image calls
 * onClickSetupMethod, which flips the method between BLE and AP.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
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
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.ui.ubiAddDeviceTitle
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.SIMRequestModule
import com.melrorio.android.iotconsole.views.handleSIMRequest
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceDeviceNetworkMode
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceMethod

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; the composables and helpers all live in its companion object and are
 * called through it.
 */
class UbiSetupDeviceFlowChooseNetwork {

    /**
     * Picks the corner of a MethodGrid where the help badge sits. The matching offset pushes the
     * badge 10dp further outward in both axes, so it sits partly outside the cell.
     */
    enum class Anchor {
        TopLeft, TopRight, BottomLeft, BottomRight
    }

    companion object {

        /**
         * Screen entry point. All page state is created here and passed down as MutableState so
         * that helpers can write to it and the UI recomposes.
         */
        @Composable
        fun UbiSetupDeviceFlow_ChooseNetwork(innerPaddings:PaddingValues, navController: NavHostController){

            val context = LocalContext.current
            // Collected as State, not read as a value, so initSupportFlags can read the scanned
            // code once the effect runs.
            val qrcode = UbiSetupDeviceViewModel.qrcode.collectAsState()
            // Starts as BLE until initSupportFlags runs. The title, the centre toggle and the
            // label under the grid all read this value.
            val setupMethod = remember { mutableStateOf(SetupDeviceMethod.BLE) }

            // Every support flag starts false. Until they are set, all four cells draw as disabled
            // (isDisabled = !false) and the centre shows the cloud icon.
            val isSupportBluetoothSetup = remember {mutableStateOf(false)}
            val isSupportApOnly = remember {mutableStateOf(false)}

            val isSupportDeviceNetworkModeWiFi = remember {mutableStateOf(false)}
            val isSupportDeviceNetworkModeEthernet = remember {mutableStateOf(false)}
            val isSupportDeviceNetworkModeSIMCard = remember {mutableStateOf(false)}
            val isSupportDeviceNetworkModeSIMCardAutoConfig = remember {mutableStateOf(false)}

            // Clicks launch their suspend work in this scope, which is tied to this composition.
            // Work still running when the page leaves composition is cancelled.
            val coroutineScope = rememberCoroutineScope()

            // Runs once when this page enters composition. The support flags come from the scanned
            // product id; a product with neither BLE nor AP setup gets the no-communication method,
            // and the page shows the single OK path instead of the grid.
            LaunchedEffect(Unit) {
                // Takes the State holders themselves, not their values, so that it can assign
                // them; those writes trigger the recomposition of the grid.
                initSupportFlags(
                    context, qrcode,
                    isSupportBluetoothSetup, isSupportApOnly,
                    isSupportDeviceNetworkModeWiFi, isSupportDeviceNetworkModeEthernet,
                    isSupportDeviceNetworkModeSIMCard, isSupportDeviceNetworkModeSIMCardAutoConfig,
                    setupMethod
                )
            }

            // Padded by the insets the caller passes in, so the content stays clear of the
            // scaffold bars.
            Column(
                Modifier
                    .padding(innerPaddings)
                    .fillMaxSize()
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // The flags are positional MutableState<Boolean> values, so their order must match
                // BuildAsGrids' parameter list (SIMCard comes before Ethernet). A swap would
                // compile and quietly enable the wrong cell.
                BuildAsGrids(setupMethod, coroutineScope, context, navController,
                    isSupportDeviceNetworkModeWiFi,
                    isSupportDeviceNetworkModeSIMCard,
                    isSupportDeviceNetworkModeEthernet,
                    isSupportDeviceNetworkModeSIMCardAutoConfig,
                    isSupportApOnly,
                    isSupportBluetoothSetup)
            }
        }

        // UI
        @Composable
        private fun ProductLogo(){
            // The safe call draws nothing when the resource manager is null, leaving just the
            // spacing around it.
            UbiSetupDeviceViewModel.setupDeviceResourceManager?.ResolveProductPreviewImage()
        }

        /**
         * When isDisabled is false, the button is enabled and drawn in
         * blue. When it is true, the button is disabled and drawn muted. Callers pass
         * !isSupported.
         */
        @Composable
        internal fun MethodGrid(
            modifier: Modifier,
            label: String,
            helpText: String = "",
            anchor: Anchor = Anchor.BottomRight,
            painter: Painter,
            isDisabled: Boolean = true,
            onClick: () -> Unit
        ) {
            // Fixed at the button's 100dp height so the help badge's corner alignment and offset
            // work against a known box.
            Box(modifier = modifier.height(100.dp)) {
                // Every cell uses the same background colour; only enabled and the icon and text
                // tint change with isDisabled.
                Button(
                    onClick = onClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    enabled = !isDisabled,
                    colors = ButtonDefaults.buttonColors(
                        colorResource(R.color.colorDeviceNetworkModeBackground)
                    )
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon has no content description; the label Text beside it carries
                        // the meaning.
                        Icon(
                            painter = painter,
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = if (!isDisabled) colorResource(R.color.melroRioBlueColor) else colorResource(
                                R.color.melroRioMutedColor
                            )
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = label,
                            color = if (!isDisabled) colorResource(R.color.melroRioBlueColor) else colorResource(
                                R.color.melroRioMutedColor
                            ),
                            fontSize = 16.sp,
                            textAlign = TextAlign.Start
                        )
                    }
                }
                // A badge is drawn only for non-empty helpText. The calls in BuildAsGrids pass
                // none, so their cells draw no badge.
                if (helpText != "") {
                    // A 27dp circle in the page background colour. For BottomRight it aligns to
                    // BottomEnd and shifts by (+10dp, +10dp), so it overhangs the lower-right
                    // corner.
                    Box(
                        modifier = Modifier
                            .offset(
                                x = when (anchor) {
                                    Anchor.TopLeft -> -10.dp
                                    Anchor.TopRight -> 10.dp
                                    Anchor.BottomLeft -> -10.dp
                                    Anchor.BottomRight -> 10.dp
                                },
                                y = when (anchor) {
                                    Anchor.TopLeft -> -10.dp
                                    Anchor.TopRight -> -10.dp
                                    Anchor.BottomLeft -> 10.dp
                                    Anchor.BottomRight -> 10.dp
                                }
                            )
                            .align(
                                when (anchor) {
                                    Anchor.TopLeft -> Alignment.TopStart
                                    Anchor.TopRight -> Alignment.TopEnd
                                    Anchor.BottomLeft -> Alignment.BottomStart
                                    Anchor.BottomRight -> Alignment.BottomEnd
                                }
                            )
                            .size(27.dp)
                            .background(
                                UbiAppStyle.styleSheet.melroRioBackgroundColor,
                                CircleShape
                            ),
                        contentAlignment = Alignment.Center,

                        ) {
                        // Uses the cell label as the help title. When the cell is disabled it gets
                        // the muted tint and is disabled too.
                        UbiHelpButton(
                            modifier = Modifier,
                            iconColor = colorResource(if(isDisabled) R.color.melroRioMutedColor else R.color.melroRioInactiveTextColor),
                            title = label,
                            content = HelpButtonContent.Text(helpText),
                            isDisabled = isDisabled
                        )

                    }
                }
            }
        }

        /**
         * Toggles the setup method. If the method is AP and BLE is supported, it goes back to BLE
         * with no prompt. If it is anything other than BLE, nothing changes. From BLE, it waits
         * for the user's answer to a confirm dialog and switches to AP only if they accept; a
         * cancel leaves BLE.
         */
        internal suspend fun onClickSetupMethod(setupMethod: MutableState<SetupDeviceMethod>, isSupportBluetoothSetup: MutableState<Boolean>, context: Context){
            if(setupMethod.value == SetupDeviceMethod.AP && isSupportBluetoothSetup.value){
                setupMethod.value = SetupDeviceMethod.BLE
                return
            }
            if(setupMethod.value != SetupDeviceMethod.BLE){
                return
            }
            // The title is empty; the dialog shows only the AP confirmation message and an OK
            // button text.
            val isConfirmed = UbiApp.singleton.dialogEventDispatcher
                .showConfirm("", context.getString(R.string.SetupDeviceMethod_AP_Confirm), context.getString(R.string.OK))
            if(isConfirmed){
                setupMethod.value = SetupDeviceMethod.AP
            }
        }


        // Logics
        internal suspend fun setDeviceNetworkModeAndGoAhead(context: Context, setupMethod: MutableState<SetupDeviceMethod>, navController: NavHostController, deviceNetworkMode: SetupDeviceDeviceNetworkMode){
            // Every failure below, from the reset, the SIM check or nextState, is caught here, so
            // a click's coroutine ends without throwing.
            try {
                // Clears the shared form first, so values from an earlier pass through the flow
                // cannot leak into this one.
                UbiSetupDeviceViewModel.resetForm(context)
                val form = UbiSetupDeviceViewModel.currentFlowDataForm
                form.deviceNetworkMode = deviceNetworkMode
                form.setupMethod = setupMethod.value
                // Writes the edited form back to the view model before the schema is inferred from
                // it.
                UbiSetupDeviceViewModel.currentFlowDataForm = form
                // Runs only after the mode and setup method are stored on the form.
                UbiSetupDeviceViewModel.inferCurrentFlowSchema()

                // Only the automatic SIM mode checks the SIM card here. It shows a loading dialog
                // and waits 500ms before calling checkSIMCard.
                if(deviceNetworkMode == SetupDeviceDeviceNetworkMode.SIMCard_Auto){
                    UbiApp.singleton.dialogEventDispatcher.showLoading()
                    delay(500)
                    // May throw RequireSIMCardActivated, which skips the hideLoading below and the
                    // nextState call.
                    UbiSetupDeviceViewModel.qrcode.value.checkSIMCard(context)
                    UbiApp.singleton.dialogEventDispatcher.hideLoading()
                }

                // Reached only when no exception was thrown, so a failed SIM check keeps the user
                // on this page.
                UbiSetupDeviceViewModel.nextState(context)
            }catch(e: UbiError.RequireSIMCardActivated){
                // The exception may have been thrown while the loading dialog was still up, so it
                // is hidden before the confirm is shown.
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
                val confirm = UbiApp.singleton.dialogEventDispatcher.showConfirm(message = context.getString(R.string.GuideEnableSIMAutoMode_ActivateSIMCardConfirm), okButtonText = context.getString(R.string.GuideEnableSIMAutoMode_ActivateSIMCardNow))
                if(confirm){
                    val iccid = UbiSetupDeviceViewModel.qrcode.value.iccid
                    // Passes the scanned card's iccid. The lambda lets handleSIMRequest move to a
                    // destination by handing its URL to navController.navigate.
                    handleSIMRequest(context, iccid, {url: String -> navController.navigate(url)}, SIMRequestModule.Activate)
                }
            }catch (e: Exception){
                // Closes any loading dialog left open by the SIM path before showing the error.
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            }
        }



        /**
         * Draws one of two layouts. With the no-communication method it shows a description and a
         * single OK button. Otherwise it shows a 2x2 grid of network modes with the setup-method
         * circle over its centre.
         */
        @Composable
        private fun BuildAsGrids(
            setupMethod: MutableState<SetupDeviceMethod>,
            coroutineScope: CoroutineScope,
            context: Context,
            navController: NavHostController,

            isSupportDeviceNetworkModeWiFi: MutableState<Boolean>,
            isSupportDeviceNetworkModeSIMCard: MutableState<Boolean>,
            isSupportDeviceNetworkModeEthernet: MutableState<Boolean>,

            isSupportDeviceNetworkModeSIMCardAutoConfig: MutableState<Boolean>,
            isSupportApOnly: MutableState<Boolean>,
            isSupportBluetoothSetup: MutableState<Boolean>
        ){

            Column(
                Modifier,
                Arrangement.Top,
                Alignment.CenterHorizontally
            ){
                Spacer(modifier = Modifier.height(20.dp))
                // The title is hidden in the no-communication layout, and so is the method label
                // at the bottom.
                if(setupMethod.value != SetupDeviceMethod.NO_COMMUNICATION_WITH_DEVICE)  {
                    Text(
                        stringResource(R.string.ChosseNetwork_Title),
                        color = UbiAppStyle.styleSheet.melroRioTextColor,
                        style = TextStyle.ubiAddDeviceTitle,
                    )
                }
                Spacer(modifier = Modifier.height(20.dp))
                // Qualified with the companion because ProductLogo is a private member of it,
                // called from inside a Column's scope.
                this@Companion.ProductLogo()
                // Here the page shows no grid; the only way forward is the OK button.
                if(setupMethod.value == SetupDeviceMethod.NO_COMMUNICATION_WITH_DEVICE) {
                    Column(modifier = Modifier.fillMaxWidth().padding(30.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(stringResource(R.string.ChosseNetwork_NoCommunication_Description), modifier = Modifier.fillMaxWidth(), fontSize = 16.sp, textAlign = TextAlign.Center )
                        Button(
                            onClick = {
                                coroutineScope.launch {
                                    // Always passes WiFi as the network mode, whatever the support
                                    // flags say.
                                    setDeviceNetworkModeAndGoAhead(context, setupMethod, navController, SetupDeviceDeviceNetworkMode.WiFi)
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 16.dp)
                                .height(48.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                colorResource(R.color.melroRioBlueColor),
                                Color.White,
                            )
                        ) {
                            Text(stringResource(R.string.OK))
                        }
                    }
                }
                else {
                    // Stacks the grid and the centre circle in one box, so the circle can be
                    // placed on top of the grid.
                    Box(
                        Modifier,
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Two fixed columns with four items give two rows: WiFi and Ethernet on
                        // top, SIMCard_Custom and SIMCard_Auto below.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(2),
                            modifier = Modifier.padding(8.dp)
                        ) {
                            // The index picks both the mode and its support flag. The else
                            // branches cover index 3 only, since items(4) yields 0 to 3.
                            items(4) { index ->
                                val deviceNetworkMode = when (index) {
                                    0 -> SetupDeviceDeviceNetworkMode.WiFi
                                    1 -> SetupDeviceDeviceNetworkMode.Ethernet
                                    2 -> SetupDeviceDeviceNetworkMode.SIMCard_Custom
                                    else -> SetupDeviceDeviceNetworkMode.SIMCard_Auto
                                }
                                // The automatic SIM cell needs both SIM flags. For example,
                                // SIMCard true and SIMCardAutoConfig false enables cell 2 but
                                // disables cell 3.
                                val isSupported = when (index) {
                                    0 -> isSupportDeviceNetworkModeWiFi.value
                                    1 -> isSupportDeviceNetworkModeEthernet.value
                                    2 -> isSupportDeviceNetworkModeSIMCard.value
                                    else -> isSupportDeviceNetworkModeSIMCard.value && isSupportDeviceNetworkModeSIMCardAutoConfig.value
                                }
                                // The label is the enum constant's name, so a cell shows text such
                                // as SIMCard_Custom.
                                MethodGrid(
                                    modifier = Modifier.padding(8.dp),
                                    label = deviceNetworkMode.name,
                                    painter = painterResource(R.drawable.network),
                                    // the grid button is clickable while isDisabled is false
                                    isDisabled = !isSupported,
                                    onClick = {
                                        coroutineScope.launch {
                                            // Each cell's lambda captures its own
                                            // deviceNetworkMode, and each tap starts a new
                                            // coroutine in the page scope.
                                            setDeviceNetworkModeAndGoAhead(context, setupMethod, navController, deviceNetworkMode)
                                        }
                                    }
                                )
                            }
                        }
                        // Aligned to the box centre, where the four cells meet, so the circle
                        // covers the inner corners of all four.
                        Row(
                            modifier = Modifier.align(Alignment.Center),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A 72dp circle in the page background colour, which hides the grid
                            // beneath it.
                            Box(
                                modifier = Modifier
                                    .size(72.dp)
                                    .background(
                                        UbiAppStyle.styleSheet.melroRioBackgroundColor,
                                        CircleShape
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // Only when both BLE and AP setup are supported is the centre
                                // image tappable. It shows the current method, and methods other
                                // than BLE or AP draw nothing.
                                if(isSupportApOnly.value && isSupportBluetoothSetup.value){
                                    when (setupMethod.value) {
                                        SetupDeviceMethod.BLE -> {
                                            Image(
                                                painter = painterResource(R.drawable.img_setup_method_ble),
                                                contentDescription = null,
                                                modifier = Modifier.clickable {
                                                    coroutineScope.launch {
                                                        onClickSetupMethod(
                                                            setupMethod,
                                                            isSupportBluetoothSetup,
                                                            context
                                                        )
                                                    }
                                                }
                                            )
                                        }

                                        SetupDeviceMethod.AP -> {
                                            Image(
                                                painter = painterResource(R.drawable.img_setup_method_ap),
                                                contentDescription = null,
                                                modifier = Modifier.clickable {
                                                    coroutineScope.launch {
                                                        onClickSetupMethod(
                                                            setupMethod,
                                                            isSupportBluetoothSetup,
                                                            context
                                                        )
                                                    }
                                                }
                                            )
                                        }

                                        else -> {}
                                    }
                                } else if(isSupportBluetoothSetup.value){
                                    // BLE only: a fixed network icon at 60% alpha that cannot be
                                    // tapped, so the method stays as it is.
                                    Image(painter = painterResource(R.drawable.network),contentDescription = null,
                                        modifier = Modifier.size(62.dp),
                                        colorFilter = ColorFilter.tint(colorResource(R.color.melroRioBlueColor).copy(alpha = 0.6f))
                                    )
                                } else if(isSupportApOnly.value){
                                    // AP only: a fixed AP-only image with no click handler.
                                    Image(painter = painterResource(R.drawable.img_setup_method_ap_only),contentDescription = null)
                                } else {
                                    // Neither BLE nor AP: a cloud icon tinted with the theme's
                                    // secondary colour. This also shows before the flags are set,
                                    // since they all start false.
                                    Image(painter = painterResource(R.drawable.icloud_and_arrow_up),contentDescription = null, modifier = Modifier.size(62.dp), colorFilter = ColorFilter.tint(
                                        MaterialTheme.colors.secondary))
                                }
                            }
                        }
                    }
                }
                if(setupMethod.value != SetupDeviceMethod.NO_COMMUNICATION_WITH_DEVICE)  {
                    // The method's label is a string resource id, so the caption under the grid
                    // follows the current setup method.
                    Text(stringResource(setupMethod.value.label), color = colorResource(R.color.melroRioBlueColor), fontSize = 16.sp)
                }
                Spacer(modifier = Modifier)
            }
        }
    }
}
