/*
 * Fetches one channel from the remote API and builds a UbiChannel from it. The shared base check
 * rejects non-2XX responses, then the response's top-level "virtual_fields" is copied into the
 * "channel" object before parsing.
 */
package com.melrorio.android.iotconsole.services.domain

import android.content.Context

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.fromJSONObject
import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.services.domain.base.UbiDomainServiceBase
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.api.UbiChannelRemoteApi

import org.json.JSONObject

object UbiChannelService : UbiDomainServiceBase() {

    suspend fun view(context: Context, channelId: String): UbiChannel {
        val response = UbiChannelRemoteApi.view(context, channelId)
        if (!checkResponse2XX(context, response)) {
            throw Exception(
                response.body.toString()
            )
        }
        // The channel JSONObject is changed in place so that fromJSONObject sees virtual_fields
        // next to the channel's own keys.
        val channel = (response.body?.tryGet("channel") as JSONObject?)?.apply {
            put(
                "virtual_fields", response.body?.tryGet("virtual_fields")
            )
        }?.let { UbiChannel.fromJSONObject(it) }
        // A null at any step of the chain above ends here as InvalidHttpResponse.
        return channel ?: throw UbiError.InvalidHttpResponse
    }
}
