/*
 * Extension functions on UbiRemoteService that call the current server's product endpoints: attach
 * a device by product id and serial, fetch the product profile table, and add or remove hub
 * entries. Each one builds its URL with makeServiceUrl and the service token and aborts with
 * InvalidURL if isValidURL fails. It then opens an HttpURLConnection, sends through
 * ubiSessionForRequest, runs CheckHttpStatusCode on the reply and wraps the body in a response
 * type. The two hub-entry calls also send a JSON body holding hub_channel_id and the entries' JSON
 * objects.
 */
package com.melrorio.android.iotconsole.services.remote.product

import android.content.Context
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.hub.UbiHubEntry
import com.melrorio.android.iotconsole.extensions.string.isValidURL
import com.melrorio.android.iotconsole.extensions.ubiSessionForRequest
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.UbiRemoteServiceResponse
import com.melrorio.android.iotconsole.services.remote.CheckHttpStatusCode
import com.melrorio.android.iotconsole.services.utils.ULog
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Attach a device by its product id and serial number.
 * REQUEST_METHOD POST: /products/{product_id}/devices/{serial}/attach
 * @param serialNumber Must not empty.
 * @param productId Must not empty.
 * @return An instance of {@link UbiRemoteServiceResponse.AttachDeviceByPidAndSerial}
 */
fun UbiRemoteService.attachDeviceByPidAndSerial(context: Context,
                                                serialNumber: String,
                                                productId: String)
        : UbiRemoteServiceResponse.AttachDeviceByPidAndSerial {
    ULog("Requesting attachDeviceByPidAndSerial...")

    // Empty values are rejected before any URL is built; otherwise the path would have an empty
    // segment, as in products//devices/X/attach.
    if (productId == "" || serialNumber == "") {
        throw UbiError.InvalidParams
    }

    val endPoint = "products/$productId/devices/$serialNumber/attach"
    val finalUrl = UbiServer.current(context).makeServiceUrl(endPoint, UbiRemoteService.TOKEN)

    if (!finalUrl.isValidURL()) {
        throw UbiError.InvalidURL
    }

    val url = URL(finalUrl)
    val httpConnection = url.openConnection() as HttpURLConnection
    httpConnection.requestMethod = "POST"

    // This is called without a body, unlike the hub-entry requests, which pass JSON bytes.
    val responseStr = httpConnection.ubiSessionForRequest(httpConnection)
    // The status is checked before parsing, so an error status surfaces from CheckHttpStatusCode
    // rather than as a parse failure.
    CheckHttpStatusCode(httpConnection, url, responseStr)

    // Any failure while building the response type is replaced by InvalidHttpResponse, and the
    // original cause is dropped.
    try {
        return UbiRemoteServiceResponse.AttachDeviceByPidAndSerial(responseStr)
    } catch (e: Exception) {
        throw UbiError.InvalidHttpResponse
    }
}

/**
 * REQUEST_METHOD: GET "configs/product-profiles/all"
 * @param urlStr Alternate URL, used with the token appended when not empty
 * @return com.melrorio.android.iotconsole.services.remote.UbiRemoteServiceResponse.GetProductTable
 */
@Throws(UbiError.InvalidURL::class, IOException::class)
fun UbiRemoteService.getProductTable(context: Context, urlStr: String? = null)
        : UbiRemoteServiceResponse.GetProductTable {
    // A non-empty urlStr replaces the default endpoint and gets the token appended as a query: a/b
    // becomes a/b?token_id= followed by the token.
    val finalUrl =
        if (!urlStr.isNullOrEmpty()) {"${urlStr}?token_id=${UbiRemoteService.TOKEN}"
        } else UbiServer.current(context).makeServiceUrl(
            "configs/product-profiles/all", UbiRemoteService.TOKEN)

    if (!finalUrl.isValidURL()) {
        throw UbiError.InvalidURL
    }

    val httpConnection = URL(finalUrl).openConnection() as HttpURLConnection
    httpConnection.requestMethod = "GET"
    val responseStr = httpConnection.ubiSessionForRequest(httpConnection)
    CheckHttpStatusCode(httpConnection, URL(finalUrl), responseStr)
    // Unlike the attach call, a failure to parse the response is not turned into a UbiError here.
    return UbiRemoteServiceResponse.GetProductTable(responseStr)
}

/**
 * addHubEntries is a POST request.
 * REQUEST_METHOD: POST "hub_entries/add"
 */
fun UbiRemoteService.attachHubEntries(context: Context, hubChannelId: String, hubEntries: List<UbiHubEntry>)
        : AttachHubEntries {
    ULog("Requesting attachHubEntries...")

    // An empty list is refused before any request is made; the channel id itself is not checked.
    if (hubEntries.isEmpty()) {
        throw UbiError.InvalidParams
    }

    val finalUrl = UbiServer.current(context).makeServiceUrl("hub_entries/add", UbiRemoteService.TOKEN)
    if (!finalUrl.isValidURL()) {
        throw UbiError.InvalidURL
    }

    // The body holds hub_channel_id plus hub_entries, an array of each entry's JSON object in list
    // order.
    val params = mapOf(
        "hub_channel_id" to hubChannelId,
        "hub_entries" to hubEntries.map { it.asJSONObject })

    // A serialisation failure becomes MalformedJSONData; toByteArray uses Kotlin's default
    // charset, UTF-8.
    val jsonData = try {
        val jsonStr = JSONObject(params).toString()
        jsonStr.toByteArray()
    } catch (e: Exception) {
        throw UbiError.MalformedJSONData("Can not convert to JSON data.")
    }

    val url = URL(finalUrl)
    val httpConnection = url.openConnection() as HttpURLConnection
    httpConnection.requestMethod = "POST"
    val responseStr = httpConnection.ubiSessionForRequest(httpConnection, jsonData)
    CheckHttpStatusCode(httpConnection, url, responseStr)
    // A body that is not JSON makes AttachHubEntries throw RuntimeException here, not a UbiError.
    return AttachHubEntries(responseStr)
}

/**
 * removeHubEntries is a POST request.
 * REQUEST_METHOD: POST "hub_entries/remove"
 */
fun UbiRemoteService.unAttachHubEntries(context: Context, hubChannelId: String, hubEntries: List<UbiHubEntry>)
        : UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting unattachHubEntries...")

    if (hubEntries.isEmpty()) {
        throw UbiError.InvalidParams
    }

    // The flow matches attachHubEntries; only the endpoint and the response type differ.
    val finalUrl = UbiServer.current(context).makeServiceUrl("hub_entries/remove", UbiRemoteService.TOKEN)
    if (!finalUrl.isValidURL()) {
        throw UbiError.InvalidURL
    }

    val params = mapOf(
        "hub_channel_id" to hubChannelId,
        "hub_entries" to hubEntries.map { it.asJSONObject })

    val jsonData = try {
        val jsonStr = JSONObject(params).toString()
        jsonStr.toByteArray()
    } catch (e: Exception) {
        throw UbiError.MalformedJSONData("Can not convert to JSON data.")
    }

    val url = URL(finalUrl)
    val httpConnection = url.openConnection() as HttpURLConnection
    httpConnection.requestMethod = "POST"
    val responseStr = httpConnection.ubiSessionForRequest(httpConnection, jsonData)
    CheckHttpStatusCode(httpConnection, url, responseStr)
    // A generic response is returned, so per-entry outcomes are not parsed as they are for attach.
    return UbiRemoteServiceResponse.GenericResponse(responseStr)
}
