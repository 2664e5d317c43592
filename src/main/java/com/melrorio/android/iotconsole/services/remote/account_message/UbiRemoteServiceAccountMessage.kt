/*
 * Three blocking request functions on UbiRemoteService for the account inbox: listing messages of
 * one type, marking one message as read, and marking all as read. Each builds a URL for the
 * current server's service path with UbiRemoteService.TOKEN and rejects it with
 * UbiError.InvalidURL if it is not valid. Each then opens an HttpURLConnection, sends the request
 * through ubiSessionForRequest and passes the returned data to CheckHttpStatusCode. Only after
 * that check is the data wrapped in the matching UbiRemoteServiceResponse type. The functions
 * share no state, and none depends on another being called first.
 */
package com.melrorio.android.iotconsole.services.remote.account_message

import android.content.Context

import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.extensions.ubiSessionForRequest
import com.melrorio.android.iotconsole.extensions.string.isValidURL
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.CheckHttpStatusCode
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.UbiRemoteServiceResponse
import com.melrorio.android.iotconsole.services.utils.ULog

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/****************************************************************************
 * Account messages (inbox) related RemoteService operations
 ****************************************************************************/

/** Messages of the current user of one type ("all" for every type), with the unread count. */
fun UbiRemoteService.listAccountMessages(context: Context, type: String): UbiRemoteServiceResponse.ListAccountMessages {
    ULog("Requesting listAccountMessages...")
    // The type is added unchanged after an ampersand, so for every type the URL ends in &type=all.
    val url = UbiServer.current(context).makeServiceUrl("accounts/messages/list", UbiRemoteService.TOKEN) + "&type=" + type

    // A URL string that fails isValidURL ends the call here, before any connection is opened.
    if (url.isValidURL().not()) throw UbiError.InvalidURL
    val requestedUrl = URL(url)
    val conn = requestedUrl.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.setRequestProperty("Accept", "application/json")
    // No body is passed, so this request carries only the URL and headers.
    val data = conn.ubiSessionForRequest(conn)

    // The status is checked only after the response data has been read, so the check gets the URL
    // and the raw data along with the connection.
    this.CheckHttpStatusCode(conn, requestedUrl, data)
    return UbiRemoteServiceResponse.ListAccountMessages(data)
}

fun UbiRemoteService.readAccountMessage(context: Context, messageId: String): UbiRemoteServiceResponse.ReadAccountMessage {
    ULog("Requesting readAccountMessage...")
    val url = UbiServer.current(context).makeServiceUrl("accounts/messages/read", UbiRemoteService.TOKEN)

    if (url.isValidURL().not()) throw UbiError.InvalidURL
    val requestedUrl = URL(url)
    val conn = requestedUrl.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
    conn.setRequestProperty("Accept", "application/json")
    // doOutput must be set before ubiSessionForRequest writes the body, or the connection cannot
    // send one.
    conn.doOutput = true
    // The body is a one-field JSON object encoded as UTF-8 bytes; for message id 42 it is
    // {"message_id":"42"}.
    val postData = JSONObject().apply {
        put("message_id", messageId)
    }.toString().toByteArray()
    val data = conn.ubiSessionForRequest(conn, postData)

    this.CheckHttpStatusCode(conn, requestedUrl, data)
    return UbiRemoteServiceResponse.ReadAccountMessage(data)
}

fun UbiRemoteService.markAllAccountMessagesAsRead(context: Context): UbiRemoteServiceResponse.MarkAllAccountMessagesAsRead {
    ULog("Requesting markAllAccountMessagesAsRead...")
    val url = UbiServer.current(context).makeServiceUrl("accounts/messages/read_all", UbiRemoteService.TOKEN)

    if (url.isValidURL().not()) throw UbiError.InvalidURL
    val requestedUrl = URL(url)
    val conn = requestedUrl.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
    conn.setRequestProperty("Accept", "application/json")
    conn.doOutput = true
    // The endpoint needs no fields, but a POST with doOutput set still sends a body, here an empty
    // JSON object.
    val data = conn.ubiSessionForRequest(conn, "{}".toByteArray())

    this.CheckHttpStatusCode(conn, requestedUrl, data)
    return UbiRemoteServiceResponse.MarkAllAccountMessagesAsRead(data)
}
