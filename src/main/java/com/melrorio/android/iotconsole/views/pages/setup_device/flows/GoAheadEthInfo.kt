/*
 * A suspending wrapper that passes the Ethernet settings state unchanged to
 * UbiSetupDeviceFlowFillEthInfo.goAhead, so callers can run that step as a plain top-level
 * function.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceIPAllocationType

internal suspend fun goAheadEthInfo(
    context: Context,
    ethType: MutableState<SetupDeviceIPAllocationType>,
    ethIP: MutableState<String>,
    ethMask: MutableState<String>,
    ethGateway: MutableState<String>,
    ethDNS1: MutableState<String>,
    ethDNS2: MutableState<String>,
) {
    // The arguments keep their order, and the MutableState holders are passed rather than their
    // current values, so the callee works on the caller's live state objects.
    UbiSetupDeviceFlowFillEthInfo.goAhead(
        context,
        ethType,
        ethIP,
        ethMask,
        ethGateway,
        ethDNS1,
        ethDNS2,
    )
}
