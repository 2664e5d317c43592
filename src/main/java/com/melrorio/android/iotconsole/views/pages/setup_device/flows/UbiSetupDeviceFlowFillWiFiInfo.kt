/*
 * Renders the Wi-Fi step of the device setup flow and hands the entered network settings to
 * UbiSetupDeviceViewModel. The entry composable keeps each field in a remembered MutableState
 * holder and passes those same holders to the child composables and suspend helpers, so they all
 * read and write one shared set of values. On first composition the fields are refilled from
 * UbiSetupDeviceViewModel.currentFlowDataForm, and the SSID is read from UbiNetworkService, after
 * a location permission request if the permission is not yet granted. The forward button is
 * enabled only while the confirm box is ticked and runs goAhead, which validates the fields, saves
 * the form, stores or clears remembered keys and advances the view model.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.core.content.ContextCompat
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_input.UbiCheckbox
import com.melrorio.android.iotconsole.components.ubi_input.UbiCheckboxStyle
import com.melrorio.android.iotconsole.components.ubi_input.UbiPicker
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.extensions.string.isIPv4
import com.melrorio.android.iotconsole.extensions.string.isIPv6
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.network.UbiNetworkService
import com.melrorio.android.iotconsole.services.ui.ubiAddDeviceTitle
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.shared.UbiAnimatedFillInfoHolder
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceEncryptionType
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceIPAllocationType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds the composables and helpers in its companion object, so they are called without an
 * instance.
 */
class UbiSetupDeviceFlowFillWiFiInfo {
    companion object {
        /**
         * Entry composable of the step. innerPaddings is applied to the scrolling column before
         * its own 12 dp horizontal padding. The state holders are created with remember, so they
         * survive recomposition but are recreated when the screen leaves composition. Values that
         * must last between visits are kept in currentFlowDataForm.
         */
        @Composable
        fun UbiSetupDeviceFlow_FillWiFiInfo(innerPaddings: PaddingValues) {
            // The context is captured here and reused later inside coroutines and callbacks, where
            // LocalContext cannot be read.
            val context = LocalContext.current
            val coroutineScope = rememberCoroutineScope()
            // The SSID starts empty and is filled only by refreshCurrentWiFi. The launched effect
            // below does not restore it from the form.
            val wifiSSID = remember {
                mutableStateOf("")
            }
            val wifiPassword = remember {
                mutableStateOf("")
            }
            // These defaults apply only until the launched effect runs. DHCP and Auto remain when
            // the form holds null for the matching field.
            val wifiType = remember {
                mutableStateOf(SetupDeviceIPAllocationType.DHCP)
            }
            val wifiEncryptionType = remember {
                mutableStateOf(SetupDeviceEncryptionType.Auto)
            }
            // Gates the forward button. It starts false and is set to false again on entry and on
            // dispose, so the user must tick it on each visit.
            val wifiUserConfirm = remember {
                mutableStateOf(false)
            }
            // Starts true and is not restored from storage here, so goAhead saves the Wi-Fi keys
            // unless the user unticks the box during this visit.
            val wifiRemember = remember {
                mutableStateOf(true)
            }
            // The five static fields are shown only when the allocation type is Static, and only
            // then are they copied into the form.
            val wifiStaticIP = remember {
                mutableStateOf("")
            }
            val wifiStaticMask = remember {
                mutableStateOf("")
            }
            val wifiStaticGateway = remember {
                mutableStateOf("")
            }
            val wifiStaticDNS1 = remember {
                mutableStateOf("")
            }
            val wifiStaticDNS2 = remember {
                mutableStateOf("")
            }
            // Permission launcher used by refreshCurrentWiFiWithCheckPermission. On grant it reads
            // the SSID in the screen's coroutine scope. On denial nothing happens and the SSID
            // keeps its current value.
            val launcher =
                rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                    if (isGranted) {
                        coroutineScope.launch {
                            refreshCurrentWiFi(wifiSSID = wifiSSID, context = context)
                        }
                    }
                }
            // Keyed on Unit, so it runs once each time the screen enters composition and not on
            // recomposition. The refresh comes last, so the restored fields are already set before
            // the loading calls or a permission prompt start.
            LaunchedEffect(key1 = Unit, block = {
                // Restore previously entered values, then read the SSID of the current network
                val form = UbiSetupDeviceViewModel.currentFlowDataForm
                form.wifiType?.let { wifiType.value = it }
                wifiStaticIP.value = form.wifiStaticIP ?: ""
                wifiStaticMask.value = form.wifiStaticMask ?: ""
                wifiStaticGateway.value = form.wifiStaticGateway ?: ""
                wifiStaticDNS1.value = form.wifiStaticDNS1 ?: ""
                wifiStaticDNS2.value = form.wifiStaticDNS2 ?: ""
                form.wifiEncryptionType?.let { wifiEncryptionType.value = it }
                wifiPassword.value = form.wifiPassword ?: ""
                wifiUserConfirm.value = false
                refreshCurrentWiFiWithCheckPermission(launcher, wifiSSID, context)
            })
            // Resets the confirmation when the screen leaves composition. The launched effect also
            // sets it to false on entry.
            DisposableEffect(key1 = Unit) {
                onDispose {
                    wifiUserConfirm.value = false
                }
            }
            Column(
                Modifier
                    .padding(innerPaddings)
                    .padding(horizontal = 12.dp)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TopInfo()
                CenterImage()
                // The SSID field is passed disabled = true and has a refresh button as its suffix.
                // The button re-runs the permission-checked read, so the user can retry after
                // granting the permission or changing networks.
                UbiTextField(
                    text = wifiSSID.value,
                    topBorderVisible = true,
                    prefixIcon = { Text(stringResource(R.string.FillWiFiInfo_WiFi_SSID)) },
                    suffixIcon = {
                        IconButton(onClick = {
                            coroutineScope.launch {
                                refreshCurrentWiFiWithCheckPermission(launcher, wifiSSID, context)
                            }
                        }) {
                            Image(
                                painter = painterResource(id = R.drawable.refresh),
                                contentDescription = ""
                            )
                        }
                    },
                    placeholder = stringResource(R.string.FillWiFiInfo_WiFi_SSID),
                    disabled = true,
                    onValueChange = {
                        wifiSSID.value = it
                    }
                )
                // The cast holds because the options come from SetupDeviceIPAllocationType.all.
                // Choosing Static shows the five address fields below.
                UbiPicker(selection = wifiType.value, options = SetupDeviceIPAllocationType.all, prefixIcon = {
                    Text(stringResource(R.string.FillWiFiInfo_IPAllocation))
                }, onClick = { value ->
                    wifiType.value = value as SetupDeviceIPAllocationType
                })
                if (wifiType.value == SetupDeviceIPAllocationType.Static) {
                    BuildStaticsProps(
                        wifiStaticIP = wifiStaticIP,
                        wifiStaticMask = wifiStaticMask,
                        wifiStaticGateway = wifiStaticGateway,
                        wifiStaticDNS1 = wifiStaticDNS1,
                        wifiStaticDNS2 = wifiStaticDNS2
                    )
                }
                // The password field is hidden only for Open. Every other encryption type,
                // including the default Auto, shows it.
                if (wifiEncryptionType.value != SetupDeviceEncryptionType.Open) {
                    UbiTextField(
                        text = wifiPassword.value,
                        prefixIcon = { Text(stringResource(R.string.FillWiFiInfo_WiFi_Password)) },
                        placeholder = stringResource(R.string.FillWiFiInfo_WiFi_Password),
                        onValueChange = {
                            wifiPassword.value = it
                        }
                    )
                }
                // Selecting Open also empties the password, so goAhead does not copy a hidden
                // earlier value into the form.
                UbiPicker(
                    selection = wifiEncryptionType.value, options = SetupDeviceEncryptionType.all, prefixIcon = {
                        Text(stringResource(R.string.FillWiFiInfo_Encryption))
                    }, onClick = { type ->
                        wifiEncryptionType.value = type as SetupDeviceEncryptionType
                        if (wifiEncryptionType.value == SetupDeviceEncryptionType.Open) {
                            wifiPassword.value = ""
                        }
                    }
                )
                // This checkbox decides whether goAhead writes the password and allocation type to
                // local storage or clears them.
                Box(contentAlignment = Alignment.CenterStart) {
                    UbiCheckbox(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 20.dp),
                        label = stringResource(R.string.FillWiFiInfo_Remember),
                        onCheckedChange = {
                            wifiRemember.value = it
                        },
                        checked = wifiRemember.value
                    )
                }
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.exclamationmark_circle),
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = colorResource(R.color.melroRioMutedColor),
                    )
                    Text(stringResource(R.string.FillWiFiInfo_Tips), modifier = Modifier.padding(start = 8.dp), color = colorResource(R.color.melroRioMutedColor), fontSize = 16.sp)
                }
                // Passes every state holder down so the button can hand them to goAhead.
                UbiCheckboxAndButtonColumn(
                    wifiUserConfirm,
                    coroutineScope,
                    context,
                    wifiSSID,
                    wifiType,
                    wifiStaticIP,
                    wifiStaticMask,
                    wifiStaticGateway,
                    wifiStaticDNS1,
                    wifiStaticDNS2,
                    wifiPassword,
                    wifiEncryptionType,
                    wifiRemember
                )
            }
        }

        /**
         * Reads the current SSID into wifiSSID between showLoading and hideLoading calls on the
         * app's dialog dispatcher. On success the loading state lasts at least 500 + 700 = 1200 ms
         * plus the time of the read. On any exception, loading is hidden and the error goes to
         * showError. If the read itself threw, wifiSSID is left unchanged.
         */
        internal suspend fun refreshCurrentWiFi(
            wifiSSID: MutableState<String>,
            context: Context,
        ) {
            try {
                UbiApp.singleton.dialogEventDispatcher.showLoading()
                delay(500)
                val wifi = UbiNetworkService.getInstance(context).currentWiFiSSID
                // Writing the state here recomposes the SSID field while loading is still shown
                // for the second delay.
                wifiSSID.value = wifi
                delay(700)
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
            } catch (err: Exception) {
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
                UbiApp.singleton.dialogEventDispatcher.showError(context, err)
            }
        }

        /**
         * Runs on the forward button press and works in this order: copy SSID and type; when
         * Static, copy and check the five address fields; copy password and encryption; store the
         * form; check the SSID and password length; save or clear the remembered keys; call
         * nextState. Any exception from these steps, including UbiError.InvalidWiFiParams, is kept
         * in error and shown through showError after the try block, and nextState is not reached.
         */
        internal suspend fun goAhead(
            context: Context,
            wifiSSID: MutableState<String>,
            wifiType: MutableState<SetupDeviceIPAllocationType>,
            wifiStaticIP: MutableState<String>,
            wifiStaticMask: MutableState<String>,
            wifiStaticGateway: MutableState<String>,
            wifiStaticDNS1: MutableState<String>,
            wifiStaticDNS2: MutableState<String>,
            wifiPassword: MutableState<String>,
            wifiEncryptionType: MutableState<SetupDeviceEncryptionType>,
            wifiRemember: MutableState<Boolean>
        ) {
            // Keeping the exception outside the catch lets showError run after the try block has
            // finished.
            var error: Exception? = null
            try {
                // The form object is changed in place, so values copied before a failed check stay
                // in currentFlowDataForm even when the step throws.
                val model = UbiSetupDeviceViewModel.currentFlowDataForm
                model.run {
                    this.wifiSSID = wifiSSID.value
                    // With DHCP the static fields are not touched, so the form keeps whatever
                    // static values it held before.
                    this.wifiType = wifiType.value
                    if (this.wifiType == SetupDeviceIPAllocationType.Static) {
                        this.wifiStaticIP = wifiStaticIP.value
                        this.wifiStaticMask = wifiStaticMask.value
                        this.wifiStaticGateway = wifiStaticGateway.value
                        this.wifiStaticDNS1 = wifiStaticDNS1.value
                        this.wifiStaticDNS2 = wifiStaticDNS2.value
                        // The required fields are checked in order: IP, mask, gateway, DNS1. The
                        // first one that neither isIPv4 nor isIPv6 accepts throws
                        // InvalidWiFiParams, and the later fields are not checked. The Elvis
                        // branch throws the same error when the property is null.
                        this.wifiStaticIP?.let {
                            if (!it.isIPv4() && !it.isIPv6()) {
                                throw UbiError.InvalidWiFiParams
                            }
                        } ?: throw UbiError.InvalidWiFiParams
                        this.wifiStaticMask?.let {
                            if (!it.isIPv4() && !it.isIPv6()) {
                                throw UbiError.InvalidWiFiParams
                            }
                        } ?: throw UbiError.InvalidWiFiParams
                        this.wifiStaticGateway?.let {
                            if (!it.isIPv4() && !it.isIPv6()) {
                                throw UbiError.InvalidWiFiParams
                            }
                        } ?: throw UbiError.InvalidWiFiParams
                        this.wifiStaticDNS1?.let {
                            if (!it.isIPv4() && !it.isIPv6()) {
                                throw UbiError.InvalidWiFiParams
                            }
                        } ?: throw UbiError.InvalidWiFiParams
                        // The secondary DNS is optional and only checked when filled in
                        this.wifiStaticDNS2?.let {
                            // An empty DNS2 returns from let without a check, so "" passes. A
                            // non-empty value that fails both checks throws.
                            if (it.isEmpty()) return@let
                            if (!it.isIPv4() && !it.isIPv6()) {
                                throw UbiError.InvalidWiFiParams
                            }
                        }
                    }
                    this.wifiPassword = wifiPassword.value
                    this.wifiEncryptionType = wifiEncryptionType.value
                }
                // The form is stored back before the SSID and password checks, so these fields are
                // saved even if the check below throws.
                UbiSetupDeviceViewModel.currentFlowDataForm = model
                // A length is never negative, so this fails only on an empty SSID or a password
                // longer than 100 characters. An empty password passes, and one of 101 characters
                // throws.
                if (wifiSSID.value.isEmpty() || wifiPassword.value.length !in 0..100) {
                    throw UbiError.InvalidWiFiParams
                }
                // When remembered, the flag, the password and the type key are written; otherwise
                // the same three keys are cleared. The SSID is not among them. model.wifiType was
                // set from the non-null state above, so the !! cannot fail here.
                if (wifiRemember.value) {
                    UbiLocalStorageService.singleton.set(true, UbiLocalStorageService.LocalStorageKey.WIFI_INFO_REMEMBER)
                    UbiLocalStorageService.singleton.set(model.wifiPassword, UbiLocalStorageService.LocalStorageKey.WIFI_INFO_PASSWORD)
                    UbiLocalStorageService.singleton.set(model.wifiType!!.key, UbiLocalStorageService.LocalStorageKey.WIFI_INFO_TYPE)
                } else {
                    UbiLocalStorageService.singleton.clear(UbiLocalStorageService.LocalStorageKey.WIFI_INFO_REMEMBER)
                    UbiLocalStorageService.singleton.clear(UbiLocalStorageService.LocalStorageKey.WIFI_INFO_PASSWORD)
                    UbiLocalStorageService.singleton.clear(UbiLocalStorageService.LocalStorageKey.WIFI_INFO_TYPE)
                }
                // Reached only when every check passed and the storage calls returned without
                // throwing.
                UbiSetupDeviceViewModel.nextState(context)
            } catch (err: Exception) {
                error = err
            }
            error?.also { e ->
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            }
        }

        /**
         * When ACCESS_FINE_LOCATION is already granted, the SSID is read directly. Otherwise this
         * only launches the permission request and returns. The read then happens in the launcher
         * callback, and only if the user grants the permission.
         */
        internal suspend fun refreshCurrentWiFiWithCheckPermission(
            launcher: ManagedActivityResultLauncher<String, Boolean>,
            wifiSSID: MutableState<String>,
            context: Context
        ) {
            if (
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) {
                return refreshCurrentWiFi(wifiSSID = wifiSSID, context = context)
            } else {
                launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }

        /**
         * Confirm checkbox above the forward button. The button stays disabled until the checkbox
         * is ticked. Each press launches goAhead in the screen's coroutine scope, using the shared
         * state holders as they are at that moment.
         */
        @Composable
        private fun UbiCheckboxAndButton(
            wifiUserConfirm: MutableState<Boolean>,
            coroutineScope: CoroutineScope,
            context: Context,
            wifiSSID: MutableState<String>,
            wifiType: MutableState<SetupDeviceIPAllocationType>,
            wifiStaticIP: MutableState<String>,
            wifiStaticMask: MutableState<String>,
            wifiStaticGateway: MutableState<String>,
            wifiStaticDNS1: MutableState<String>,
            wifiStaticDNS2: MutableState<String>,
            wifiPassword: MutableState<String>,
            wifiEncryptionType: MutableState<SetupDeviceEncryptionType>,
            wifiRemember: MutableState<Boolean>
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                UbiCheckbox(
                    label = stringResource(R.string.FillWiFiInfo_Confirm),
                    style = UbiCheckboxStyle.Circle,
                    foregroundColor = Color(colorResource(R.color.melroRioBlueColor).value),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 20.dp),
                    onCheckedChange = {
                        wifiUserConfirm.value = it
                    },
                    checked = wifiUserConfirm.value,
                )
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    Button(
                        onClick = {
                            coroutineScope.launch {
                                goAhead(
                                    context = context,
                                    wifiSSID = wifiSSID,
                                    wifiType = wifiType,
                                    wifiStaticIP = wifiStaticIP,
                                    wifiStaticMask = wifiStaticMask,
                                    wifiStaticGateway = wifiStaticGateway,
                                    wifiStaticDNS1 = wifiStaticDNS1,
                                    wifiStaticDNS2 = wifiStaticDNS2,
                                    wifiPassword = wifiPassword,
                                    wifiEncryptionType = wifiEncryptionType,
                                    wifiRemember = wifiRemember,
                                )
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp)
                            .height(48.dp),
                        enabled = wifiUserConfirm.value,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = colorResource(R.color.melroRioBlueColor),
                            contentColor = Color.White,
                        ),
                    ) { Text(text = stringResource(R.string.FillWiFiInfo_GoForward)) }
                }
            }
        }

        /**
         * Wraps UbiCheckboxAndButton in a Column and forwards every argument unchanged.
         */
        @Composable
        private fun UbiCheckboxAndButtonColumn(
            wifiUserConfirm: MutableState<Boolean>,
            coroutineScope: CoroutineScope,
            context: Context,
            wifiSSID: MutableState<String>,
            wifiType: MutableState<SetupDeviceIPAllocationType>,
            wifiStaticIP: MutableState<String>,
            wifiStaticMask: MutableState<String>,
            wifiStaticGateway: MutableState<String>,
            wifiStaticDNS1: MutableState<String>,
            wifiStaticDNS2: MutableState<String>,
            wifiPassword: MutableState<String>,
            wifiEncryptionType: MutableState<SetupDeviceEncryptionType>,
            wifiRemember: MutableState<Boolean>
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                UbiCheckboxAndButton(
                    wifiUserConfirm = wifiUserConfirm,
                    coroutineScope = coroutineScope,
                    context = context,
                    wifiSSID = wifiSSID,
                    wifiType = wifiType,
                    wifiStaticIP = wifiStaticIP,
                    wifiStaticMask = wifiStaticMask,
                    wifiStaticGateway = wifiStaticGateway,
                    wifiStaticDNS1 = wifiStaticDNS1,
                    wifiStaticDNS2 = wifiStaticDNS2,
                    wifiPassword = wifiPassword,
                    wifiEncryptionType = wifiEncryptionType,
                    wifiRemember = wifiRemember,
                )
            }
        }

        /**
         * Shows the centred title and info text, with a 20 dp spacer before, between and after
         * them.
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
                Spacer(Modifier.size(20.dp))
                Text(
                    text = stringResource(R.string.FillWiFiInfo_Title),
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    style = TextStyle.ubiAddDeviceTitle
                )
                Spacer(Modifier.size(20.dp))
                Text(
                    text = stringResource(R.string.FillWiFiInfo_Info),
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    fontSize = 16.sp,
                )
                Spacer(Modifier.size(20.dp))
            }
        }

        /**
         * Five text fields bound to the static holders. Each edit writes straight to its state,
         * and validation happens only later in goAhead.
         */
        @Composable
        private fun BuildStaticsProps(
            wifiStaticIP: MutableState<String>,
            wifiStaticMask: MutableState<String>,
            wifiStaticGateway: MutableState<String>,
            wifiStaticDNS1: MutableState<String>,
            wifiStaticDNS2: MutableState<String>
        ) {
            UbiTextField(
                text = wifiStaticIP.value,
                prefixIcon = { Text(stringResource(R.string.FillWiFiInfo_StaticIP)) },
                onValueChange = {
                    wifiStaticIP.value = it
                }
            )
            UbiTextField(
                text = wifiStaticMask.value,
                prefixIcon = { Text(stringResource(R.string.FillWiFiInfo_StaticMask)) },
                onValueChange = {
                    wifiStaticMask.value = it
                }
            )
            UbiTextField(
                text = wifiStaticGateway.value,
                prefixIcon = { Text(stringResource(R.string.FillWiFiInfo_StaticGateway)) },
                onValueChange = {
                    wifiStaticGateway.value = it
                }
            )
            UbiTextField(
                text = wifiStaticDNS1.value,
                prefixIcon = { Text(stringResource(R.string.FillWiFiInfo_StaticDNS1)) },
                onValueChange = {
                    wifiStaticDNS1.value = it
                }
            )
            UbiTextField(
                text = wifiStaticDNS2.value,
                prefixIcon = { Text(stringResource(R.string.FillWiFiInfo_StaticDNS2)) },
                onValueChange = {
                    wifiStaticDNS2.value = it
                }
            )
        }

        /**
         * Places UbiAnimatedFillInfoHolder in a full-width row between the header text and the
         * SSID field.
         */
        @Composable
        private fun CenterImage() {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                UbiAnimatedFillInfoHolder()
            }
        }
    }
}
