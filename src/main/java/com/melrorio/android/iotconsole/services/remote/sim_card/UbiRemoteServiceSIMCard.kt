/*
 * Extension functions on UbiRemoteService that call the SIM card endpoints of the current server
 * over HttpURLConnection. Each one builds a service URL from a path and UbiRemoteService.TOKEN,
 * throws UbiError.InvalidURL if isValidURL fails, opens a connection, and sets the method and a
 * JSON Accept header. ubiSessionForRequest then performs the request and returns its data.
 * CheckHttpStatusCode is run on that data, and only when it completes normally is the data wrapped
 * in the matching response type. The POST actions send their arguments as a JSON object body.
 */
package com.melrorio.android.iotconsole.services.remote.sim_card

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
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/****************************************************************************
 * SIMCards related RemoteService operations
 ****************************************************************************/

/** List all SIM Cards that belongs current user */
fun UbiRemoteService.listAllSIMCards(context: Context): UbiRemoteServiceResponse.ListAllSIMCards {
    ULog("Requesting listAllSIMCards...")
    val url = UbiServer.current(context).makeServiceUrl("sim/iccid/list", UbiRemoteService.TOKEN)

    // The check runs before URL() is constructed, so an invalid string surfaces as
    // UbiError.InvalidURL; the URL constructor can still throw MalformedURLException for strings
    // that pass.
    if (url.isValidURL().not()) throw UbiError.InvalidURL
    ULog(url)              //debug
    val requestedUrl = URL(url)
    val conn = requestedUrl.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.setRequestProperty("Accept", "application/json")
    // No body is passed for this GET, and the returned data feeds both the status check and the
    // response wrapper.
    val data = conn.ubiSessionForRequest(conn)

    // The status check comes after the data is read, and the return below is reached only if this
    // call does not throw.
    this.CheckHttpStatusCode(conn, requestedUrl, data)
    return UbiRemoteServiceResponse.ListAllSIMCards(data)
}

/** Get SIM Card profile */
fun UbiRemoteService.getSIMCardProfile(context: Context, iccid: String): UbiRemoteServiceResponse.GetSIMCardProfile {
    ULog("Requesting getSimStatus[$iccid]...")
    // The ICCID is joined with "&", which assumes makeServiceUrl already returns a URL with a
    // query string; for iccid "8901" the URL ends in "&ICCID=8901".
    val url = (
            UbiServer.current(context)
                .makeServiceUrl("sim/iccid/view", UbiRemoteService.TOKEN) + "&ICCID=" + iccid
            )

    if (url.isValidURL().not()) throw UbiError.InvalidURL
    ULog(url)              //debug
    val requestedUrl = URL(url)
    val conn = requestedUrl.openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.setRequestProperty("Accept", "application/json")
    val data = conn.ubiSessionForRequest(conn)

    this.CheckHttpStatusCode(conn, requestedUrl, data)
    return UbiRemoteServiceResponse.GetSIMCardProfile(data)
}

/**
 * All ICCIDs in the list are unfollowed with a single POST rather than one request per card.
 */
@Throws(UbiError.InvalidHttpResponse::class, UbiError.InvalidURL::class, MalformedURLException::class, ProtocolException::class)
fun UbiRemoteService.unfollowSIMCards(context: Context, iccids: List<String>): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting unfollowSIMCards...")
    val url = UbiServer.current(context).makeServiceUrl("sim_actions/unfollow", UbiRemoteService.TOKEN)

    if (url.isValidURL().not()) throw UbiError.InvalidURL
    ULog(url)              //debug
    val requestedUrl = URL(url)
    val conn = requestedUrl.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Accept", "application/json")
    // For ["A","B"] the body becomes {"ICCID_list":["A","B"]}; an empty list still sends a
    // request, with an empty array.
    val postData = JSONObject().apply {
        put("ICCID_list", JSONArray(iccids))
    }.toString().toByteArray()

    // The encoded JSON bytes go to the same helper the GET calls use, here with a body.
    val data = conn.ubiSessionForRequest(conn, postData)
    ULog("UbiSIMCardsListView1:unfollow:data:$data") //debug

    this.CheckHttpStatusCode(conn, requestedUrl, data)
    return UbiRemoteServiceResponse.GenericResponse(data)
}

fun UbiRemoteService.listAllSIMCardRenewals(context: Context): UbiRemoteServiceResponse.ListAllSIMCardRenewals {
    // Any failure, including UbiError.InvalidURL, is logged and then rethrown unchanged, so
    // callers still receive the original exception.
    try {
        ULog("Requesting listAllSIMCardRenewals...")
        val url = UbiServer.current(context).makeServiceUrl("renewals/sim/list", UbiRemoteService.TOKEN)

        if (url.isValidURL().not()) throw UbiError.InvalidURL
        ULog(url)              //debug
        val requestedUrl = URL(url)
        val conn = requestedUrl.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Accept", "application/json")
        val data = conn.ubiSessionForRequest(conn)

        this.CheckHttpStatusCode(conn, requestedUrl, data)
        return UbiRemoteServiceResponse.ListAllSIMCardRenewals(data)
    } catch (e: java.lang.Exception) {
        ULog("getSIMCardInfo1:getSIMCardStatus:$e")
        throw e
    }
}

@Throws(UbiError.InvalidHttpResponse::class, UbiError.InvalidURL::class, MalformedURLException::class, ProtocolException::class)
fun UbiRemoteService.deleteSIMCard(context: Context, iccid: String): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting deleteSIMCard...")
    val url = UbiServer.current(context).makeServiceUrl("sim_actions/delete", UbiRemoteService.TOKEN)

    if (url.isValidURL().not()) throw UbiError.InvalidURL
    ULog(url)              //debug
    val requestedUrl = URL(url)
    val conn = requestedUrl.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Accept", "application/json")
    // Unlike unfollow, delete sends a single ICCID as a plain string field, giving a body such as
    // {"ICCID":"8901"}.
    val postData = JSONObject().apply {
        put("ICCID", iccid)
    }.toString().toByteArray()

    val data = conn.ubiSessionForRequest(conn, postData)

    this.CheckHttpStatusCode(conn, requestedUrl, data)
    return UbiRemoteServiceResponse.GenericResponse(data)
}
/****************************************************************************/
