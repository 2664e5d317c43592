/*
 * Captures every Wi-Fi form state, from SSID and IP allocation type through static addresses,
 * password, encryption type and remember flag, in one suspend function object; invoking it
 * forwards them all to the fill-Wi-Fi-info flow's go-ahead step.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceEncryptionType
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceIPAllocationType
import kotlinx.coroutines.CoroutineScope

/**
 * Proceed with the entered Wi-Fi settings.
 */
internal class WiFiGoAheadAction(
    private val context: Context,
    private val wifiSSID: MutableState<String>,
    private val wifiType: MutableState<SetupDeviceIPAllocationType>,
    private val wifiStaticIP: MutableState<String>,
    private val wifiStaticMask: MutableState<String>,
    private val wifiStaticGateway: MutableState<String>,
    private val wifiStaticDNS1: MutableState<String>,
    private val wifiStaticDNS2: MutableState<String>,
    private val wifiPassword: MutableState<String>,
    private val wifiEncryptionType: MutableState<SetupDeviceEncryptionType>,
    private val wifiRemember: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Hands over the state holders themselves, in this fixed order, so the values seen are
        // those current when invoked, not when this object was built; the scope argument is not
        // passed on.
        UbiSetupDeviceFlowFillWiFiInfo.goAhead(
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
