/*
 * Fetches the forwarder view of one channel over HttpURLConnection and wraps the reply in
 * GetChannelForwarder. It builds the URL from the current server and UbiRemoteService.TOKEN, and
 * it rejects the URL before any connection is opened. It sends a GET that accepts JSON and reads
 * the body through ubiSessionForRequest. CheckHttpStatusCode runs before the result is wrapped.
 */
package com.melrorio.android.iotconsole.services.remote.channel_forwarder

import android.content.Context

import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.extensions.ubiSessionForRequest
import com.melrorio.android.iotconsole.extensions.string.isValidURL
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.UbiRemoteServiceResponse
import com.melrorio.android.iotconsole.services.remote.CheckHttpStatusCode
import com.melrorio.android.iotconsole.services.utils.ULog

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

@Throws(UbiError.InvalidURL::class, IOException::class)
fun UbiRemoteService.getChannelForwarder(context: Context, channelId: String): UbiRemoteServiceResponse.GetChannelForwarder {
    ULog("Requesting getChannelForwarder...")

    // channelId goes into the path as is, with no escaping.
    val urlString = UbiServer.current(context).makeServiceUrl("channels/forward/${channelId}/view", UbiRemoteService.TOKEN)
    if (!urlString.isValidURL()) {
        throw UbiError.InvalidURL
    } else {
        ULog(urlString)
    }

    val url = URL(urlString)
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.setRequestProperty("Accept", "application/json")

    // The body is read before the status check, so CheckHttpStatusCode can see both the connection
    // and the text.
    val resp = conn.ubiSessionForRequest(conn)
    // The result is wrapped only if this check returns normally.
    CheckHttpStatusCode(conn, url, resp)

    return UbiRemoteServiceResponse.GetChannelForwarder(resp)
}
