/*
 * Builds OkHttp requests for channel endpoints and passes each one to proceedRequest from
 * UbiBaseApi, which returns a UbiRemoteResponse. Every call resolves its base URL from
 * UbiServer.current(context) when it runs, so a change of server applies to the next request. list
 * and view send GET, clear sends DELETE to a channel's feeds, and update sends PUT with a JSON
 * body.
 */
package com.melrorio.android.iotconsole.services.remote.api

import android.content.Context
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.services.remote.UbiRemoteResponse
import com.melrorio.android.iotconsole.services.remote.api.base.UbiBaseApi
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object UbiChannelRemoteApi: UbiBaseApi() {
    suspend fun list(context:Context): UbiRemoteResponse {
        val url =
            ("${UbiServer.current(context).endPoint}/channels").toHttpUrl()
        val request = Request.Builder()
            .method("GET", null)
            .url(url)
            .build()
        return proceedRequest(request)
    }


    suspend fun view(context: Context,channelId: String): UbiRemoteResponse{
        val url = ("${UbiServer.current(context).endPoint}/channels/$channelId")
            .toHttpUrl()
        val request = Request.Builder()
            .method("GET", null)
            .url(url)
            .build()

        return proceedRequest(request)
    }

    /**
     * signature travels as the hash_password query parameter, which addQueryParameter
     * percent-encodes.
     */
    suspend fun clear(context:Context,channelId: String,signature: String): UbiRemoteResponse{
        val url = ("${UbiServer.current(context).endPoint}/channels/$channelId/feeds")
            .toHttpUrl().newBuilder()
            .addQueryParameter("hash_password",signature).build()
        val request = Request.Builder()
            .method("DELETE", null)
            .url(url)
            .addHeader("Accept","application/json")
            .build()

        return proceedRequest(request)
    }

    suspend fun update(context: Context,channelId: String,payload:JSONObject): UbiRemoteResponse{
        val url = ("${UbiServer.current(context).endPoint}/channels/$channelId")
            .toHttpUrl()
        // The whole JSONObject is serialized as the body, with a UTF-8 JSON content type.
        val requestBody = payload.toString().toRequestBody(
            "application/json; charset=utf-8".toMediaTypeOrNull())

        val request = Request.Builder()
            .method("PUT", requestBody)
            .url(url)
            .build()

        return proceedRequest(request)
    }
}
