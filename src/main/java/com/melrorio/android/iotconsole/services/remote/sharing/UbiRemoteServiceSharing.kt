/*
 * Extension functions on UbiRemoteService for channel sharing: listing the current user's shares
 * to others, listing channels shared to them, removing shares, and sharing channels with a user.
 * They follow the same sequence as the scheduler calls: build a URL from
 * UbiServer.current(context) and UbiRemoteService.TOKEN, throw UbiError.InvalidURL if isValidURL
 * rejects it, then open an HttpURLConnection, send it through ubiSessionForRequest, run
 * CheckHttpStatusCode and wrap the text. They differ in that one call adds a query parameter after
 * URL building, and the POST bodies are assembled by string templates instead of JSONObject.
 */
package com.melrorio.android.iotconsole.services.remote.sharing

import android.content.Context
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.extensions.ubiSessionForRequest
import com.melrorio.android.iotconsole.extensions.string.isValidURL
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.CheckHttpStatusCode
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.UbiRemoteServiceResponse
import com.melrorio.android.iotconsole.services.utils.ULog
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL

@Throws(UbiError.InvalidURL::class, IOException::class)
fun UbiRemoteService.listChannelSharingsToOthers(context: Context, channelId: String?): UbiRemoteServiceResponse.ListChannelSharingsToOthers {
    ULog("Requesting listChannelSharingsToOthers...")
    // The parameter begins with an ampersand and is concatenated directly onto the string that
    // makeServiceUrl returns. channelId is not URL-encoded.
    val channelIdParam = "&channel_id=${channelId}"
    // isValidURL is applied to the whole string, so a channelId that breaks the URL also leads to
    // UbiError.InvalidURL.
    val urlString = UbiServer.current(context).makeServiceUrl("share/channels/to-others", UbiRemoteService.TOKEN) + channelIdParam
    if (urlString.isValidURL()) {
        ULog(urlString)
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        val responseString = connection.ubiSessionForRequest(connection)
        CheckHttpStatusCode(connection, url, responseString)
        return UbiRemoteServiceResponse.ListChannelSharingsToOthers(responseString)
    } else {
        throw UbiError.InvalidURL
    }
}

/**
 * Takes no channel or user argument. The request is just a GET to share/channels/to-me, with
 * whatever session ubiSessionForRequest applies.
 */
fun UbiRemoteService.listChannelsSharedToMe(context: Context): UbiRemoteServiceResponse.ListChannelsSharedToMe {
    ULog("Requesting listChannelsSharedToMe...")
    val urlString = UbiServer.current(context).makeServiceUrl("share/channels/to-me", UbiRemoteService.TOKEN)
    if (urlString.isValidURL()) {
        ULog(urlString)
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        val responseString = connection.ubiSessionForRequest(connection)
        CheckHttpStatusCode(connection, url, responseString)
        return UbiRemoteServiceResponse.ListChannelsSharedToMe(responseString)
    } else {
        throw UbiError.InvalidURL
    }
}

/**
 * Removal uses a POST to share/channels/delete, not the HTTP DELETE method, and sends the ids in a
 * JSON body.
 */
fun UbiRemoteService.removeChannelShares(context: Context, shareIds: List<String>): UbiRemoteServiceResponse.RemoveChannelShares {
    ULog("Requesting removeChannelShares...")
    val urlString = UbiServer.current(context).makeServiceUrl("share/channels/delete", UbiRemoteService.TOKEN)
    if (urlString.isValidURL()) {
        ULog(urlString)
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Accept", "application/json")
        val json = "{\"shared_ids\":${shareIds}}"
        // The body is encoded as UTF-8 by Kotlin's default toByteArray, then sent with the POST.
        val responseString = connection.ubiSessionForRequest(connection, json.toByteArray())
        CheckHttpStatusCode(connection, url, responseString)
        return UbiRemoteServiceResponse.RemoveChannelShares(responseString)
    } else {
        throw UbiError.InvalidURL
    }
}

/**
 * Sends a POST to share/channels with the channel ids and the target user in the body. The
 * declared exceptions differ from listChannelSharingsToOthers, but again only Java callers see
 * them.
 */
@Throws(UbiError.InvalidURL::class, MalformedURLException::class, ProtocolException::class)
fun UbiRemoteService.shareChannels(context: Context, channelIds: List<String>, userId: String): UbiRemoteServiceResponse.RemoveChannelShares {
    ULog("Requesting shareChannels...")
    val urlString = UbiServer.current(context).makeServiceUrl("share/channels", UbiRemoteService.TOKEN)
    if (urlString.isValidURL()) {
        ULog(urlString)
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Accept", "application/json")
        // userId is quoted and escaped so it cannot break out of the JSON string
        val json = "{\"channels\":${channelIds},\"share_to\":${JSONObject.quote(userId)}}"
        val responseString = connection.ubiSessionForRequest(connection, json.toByteArray())
        CheckHttpStatusCode(connection, url, responseString)
        // The result is wrapped in the same response type that removeChannelShares returns.
        return UbiRemoteServiceResponse.RemoveChannelShares(responseString)
    } else {
        throw UbiError.InvalidURL
    }
}
