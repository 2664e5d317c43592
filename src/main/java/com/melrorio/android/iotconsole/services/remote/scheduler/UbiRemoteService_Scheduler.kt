/*
 * Extension functions on UbiRemoteService that list, create, update, change the status of, and
 * delete a channel's schedulers over HTTP. Each one builds an endpoint URL from
 * UbiServer.current(context) and UbiRemoteService.TOKEN, and throws UbiError.InvalidURL if
 * isValidURL rejects it. Otherwise it opens an HttpURLConnection, sets the method and the JSON
 * Accept header, and hands the connection to ubiSessionForRequest, passing a byte body only for
 * the write calls. The returned text always goes through CheckHttpStatusCode before it is wrapped
 * in a response object.
 */
package com.melrorio.android.iotconsole.services.remote.scheduler

import android.content.Context
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.scheduler.SchedulerStatus
import com.melrorio.android.iotconsole.extensions.ubiSessionForRequest
import com.melrorio.android.iotconsole.extensions.string.isValidURL
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.CheckHttpStatusCode
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.UbiRemoteServiceResponse
import com.melrorio.android.iotconsole.services.utils.ULog
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends a GET to the schedulers collection of the channel. channelId is placed into the path
 * without encoding, so a slash in it adds a path segment.
 */
fun UbiRemoteService.listChannelSchedulers(context: Context, channelId: String): UbiRemoteServiceResponse.ListChannelSchedulers {
    ULog("Requesting listChannelSchedulers...")
    // The URL is built and checked before any connection exists, so an invalid URL throws without
    // opening one.
    val urlString = UbiServer.current(context).makeServiceUrl("channels/${channelId}/schedulers", UbiRemoteService.TOKEN)
    if (urlString.isValidURL()) {
        ULog("Requesting listChannelSchedulers..." + urlString)
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        // The connection is both the receiver and the argument here. No body is passed because
        // this GET sends nothing.
        val responseString = connection.ubiSessionForRequest(connection)
        // This check runs before the response is wrapped, so whatever it does on a bad status
        // happens before a result can reach the caller.
        CheckHttpStatusCode(connection, url, responseString)
        return UbiRemoteServiceResponse.ListChannelSchedulers(responseString)
    } else {
        throw UbiError.InvalidURL
    }
}

/**
 * Sends a PUT to the scheduler_status sub-resource, which changes only the status.
 * updateChannelScheduler, by contrast, sends a whole payload.
 */
fun UbiRemoteService.setChannelSchedulerStatus(context: Context, channelId: String, schedulerId: String, status: SchedulerStatus): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting setChannelSchedulerStatus...")
    val urlString = UbiServer.current(context).makeServiceUrl("channels/${channelId}/schedulers/${schedulerId}/scheduler_status", UbiRemoteService.TOKEN)
    if (urlString.isValidURL()) {
        ULog("Requesting setChannelSchedulerStatus..." + urlString)
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.setRequestProperty("Accept", "application/json")
        // The body is built by hand, with rawValue placed between quotes and not escaped. For a
        // rawValue v the body is {"s_status":"v"}.
        val json = "{\"s_status\":\"${status.rawValue}\"}"
        // Kotlin's toByteArray encodes in UTF-8 by default, so the body bytes are UTF-8.
        val responseString = connection.ubiSessionForRequest(connection, json.toByteArray())
        CheckHttpStatusCode(connection, url, responseString)
        return UbiRemoteServiceResponse.GenericResponse(responseString)
    } else {
        throw UbiError.InvalidURL
    }
}

/**
 * Uses the same collection path as listChannelSchedulers, so only the POST method separates
 * creating from listing.
 */
fun UbiRemoteService.createChannelScheduler(context: Context, channelId: String, payload: JSONObject): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting createChannelScheduler...")
    val urlString = UbiServer.current(context).makeServiceUrl("channels/${channelId}/schedulers", UbiRemoteService.TOKEN)
    if (urlString.isValidURL()) {
        ULog("Requesting createChannelScheduler..." + urlString)
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Accept", "application/json")
        // org.json serializes the payload as compact JSON and escapes string values itself, unlike
        // the hand-built body in setChannelSchedulerStatus.
        val json = payload.toString()
        val responseString = connection.ubiSessionForRequest(connection, json.toByteArray())
        CheckHttpStatusCode(connection, url, responseString)
        return UbiRemoteServiceResponse.GenericResponse(responseString)
    } else {
        throw UbiError.InvalidURL
    }
}

/**
 * Sends a PUT with the caller's full payload to the scheduler item path, the same path that
 * deleteChannelScheduler uses.
 */
fun UbiRemoteService.updateChannelScheduler(context: Context, channelId: String, schedulerId: String, payload: JSONObject): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting updateChannelScheduler...")
    val urlString = UbiServer.current(context).makeServiceUrl("channels/${channelId}/schedulers/${schedulerId}", UbiRemoteService.TOKEN)
    if (urlString.isValidURL()) {
        ULog("Requesting updateChannelScheduler..." + urlString)
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.setRequestProperty("Accept", "application/json")
        val json = payload.toString()
        val responseString = connection.ubiSessionForRequest(connection, json.toByteArray())
        CheckHttpStatusCode(connection, url, responseString)
        return UbiRemoteServiceResponse.GenericResponse(responseString)
    } else {
        throw UbiError.InvalidURL
    }
}

/**
 * Sends a DELETE to the scheduler item path with no request body. The server's reply text is still
 * read, checked and returned.
 */
fun UbiRemoteService.deleteChannelScheduler(context: Context, channelId: String, schedulerId: String): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting deleteChannelScheduler...")
    val urlString = UbiServer.current(context).makeServiceUrl("channels/${channelId}/schedulers/${schedulerId}", UbiRemoteService.TOKEN)
    if (urlString.isValidURL()) {
        ULog("Requesting deleteChannelScheduler..." + urlString)
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "DELETE"
        connection.setRequestProperty("Accept", "application/json")
        val responseString = connection.ubiSessionForRequest(connection)
        CheckHttpStatusCode(connection, url, responseString)
        // GenericResponse is the same wrapper that create, update and status changes return.
        return UbiRemoteServiceResponse.GenericResponse(responseString)
    } else {
        throw UbiError.InvalidURL
    }
}
