/*
 * Fetches channel plans from the remote service singleton and parses the returned plans array.
 */
package com.melrorio.android.iotconsole.entities.channel

import android.content.Context
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.UbiRemoteServiceResponse
import com.melrorio.android.iotconsole.services.remote.utils.getChannelPlans

fun UbiChannelPlanMeta.Companion.List(context: Context): List<UbiChannelPlanMeta> {
    var response: UbiRemoteServiceResponse.GetChannelPlans? = null

    try {
        val singleton = UbiRemoteService.singleton
        response = singleton.getChannelPlans(context)
    } catch (_: Exception) {

    }

    // Any exception leaves response null, so a failed request and an empty plan list both return
    // an empty list.
    return if (response != null) {
        fromJSONArray(response.plans)
    } else {
        listOf()
    }
}
