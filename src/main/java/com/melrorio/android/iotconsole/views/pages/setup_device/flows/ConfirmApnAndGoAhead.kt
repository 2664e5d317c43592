/*
 * Suspending wrapper that hands the context and the four APN states to
 * UbiSetupDeviceFlowFillAPNInfo.goAhead.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun confirmApnAndGoAhead(
    context: Context,
    apnType: MutableState<UbiSetupDeviceFlowFillAPNInfo.APNTypeOption>,
    apnKey: MutableState<String>,
    apnUsername: MutableState<String>,
    apnPassword: MutableState<String>
) {
    // The MutableState holders themselves are passed, not their current values.
    UbiSetupDeviceFlowFillAPNInfo.goAhead(context, apnType, apnKey, apnUsername, apnPassword)
}
