/*
 * Fetches the APN list remotely, maps each entry to an APNTypeOption and publishes the result into
 * the given state, with Custom first.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.utils.getAPNList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadApnList(
    apnListState: MutableState<List<UbiSetupDeviceFlowFillAPNInfo.APNTypeOption>>,
    context: Context
) {
    // only the remote request runs on the IO dispatcher
    val apnListResp = withContext(Dispatchers.IO) {
        UbiRemoteService.singleton.getAPNList(context)
    }
    // If the request throws, nothing below runs and apnListState keeps its previous list.
    val apnOptions =
        apnListResp.apnList.map {
            UbiSetupDeviceFlowFillAPNInfo.APNTypeOption(
                it.apnKey,
                it.label,
                0,
                it.user,
                it.pwd
            )
        }.toMutableList()
    // Two remote entries give three options, with Custom at index 0.
    apnOptions.add(0, UbiSetupDeviceFlowFillAPNInfo.APNTypeOption.Custom)
    // Set once, after the whole list is built.
    apnListState.value = apnOptions
}
