/*
 * Extension functions on UbiRemoteService that run the channel-related HTTP calls against the
 * server returned by UbiServer.current(context). Each one builds a URL with makeServiceUrl and
 * UbiRemoteService.TOKEN, appends its query parameters, and throws UbiError.InvalidURL if
 * isValidURL rejects the result. It then opens an HttpURLConnection and sets the method, headers
 * and, for POSTs, a body. Most functions pass the connection (and any body bytes) to
 * ubiSessionForRequest, give that result to CheckHttpStatusCode, and only then wrap it in a
 * UbiRemoteServiceResponse subtype. getChannel and getDeviceStatus read the stream themselves
 * instead. All of them do blocking network I/O on the calling thread.
 */
package com.melrorio.android.iotconsole.services.remote.channel

import android.content.Context
import android.graphics.Bitmap
import android.net.TrafficStats
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.base.stringify
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.log.AccessType
import com.melrorio.android.iotconsole.extensions.string
import com.melrorio.android.iotconsole.extensions.toChannelSignature
import com.melrorio.android.iotconsole.extensions.ubiServerFormat
import com.melrorio.android.iotconsole.extensions.ubiSessionForRequest
import com.melrorio.android.iotconsole.extensions.string.isValidURL
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.CheckHttpStatusCode
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.UbiRemoteServiceResponse
import com.melrorio.android.iotconsole.services.utils.ULog
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Date
import java.util.UUID
import org.json.JSONObject

// region Channel Services
fun UbiRemoteService.listChannels(context: Context): UbiRemoteServiceResponse.ListChannels {
    // Only this function wraps its work in try. An UnknownHostException becomes
    // UbiError.UnknownHostException. Any other exception, including the InvalidURL thrown just
    // below, is rethrown unchanged.
    try {
        ULog("Requesting fetchChannel...")
        val strUrl = UbiServer.current(context).makeServiceUrl("channels", UbiRemoteService.TOKEN)
        // url holds the same string as strUrl and is used only for logging; the connection is
        // opened from strUrl.
        val url = if (!strUrl.isValidURL()) throw UbiError.InvalidURL else strUrl
        url.also {
            ULog("Requesting fetchChannel...$it")
        }

        // openConnection does not contact the server yet; the cast exposes requestMethod and the
        // other HTTP-specific settings used below.
        URL(strUrl).openConnection().run {
            this as HttpURLConnection
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")

            // The connection is both the receiver and the argument here. Whatever this call
            // returns is what gets status-checked and wrapped.
            val session = this.ubiSessionForRequest(this)
            // The response object is built only after CheckHttpStatusCode returns, so anything it
            // raises reaches the caller instead of a ListChannels result.
            CheckHttpStatusCode(this, URL(strUrl), session)

            return UbiRemoteServiceResponse.ListChannels(session)
        }
    } catch (exception: UnknownHostException) {
        throw UbiError.UnknownHostException
    } catch (exception: Exception) {
        throw exception
    }
}

/**
 * Unlike listChannels there is no try, so an UnknownHostException reaches the caller as it is, not
 * mapped to UbiError.
 */
fun UbiRemoteService.getChannel(context: Context, channelId: String): UbiRemoteServiceResponse.GetChannel {
    ULog("Requesting getChannel[$channelId]...")
    val strUrl = UbiServer.current(context).makeServiceUrl("channels/$channelId", UbiRemoteService.TOKEN)
    if (!strUrl.isValidURL()) throw UbiError.InvalidURL

    // Tags sockets opened on this thread with the process uid for traffic accounting; the tag is
    // cleared after the status check below.
    TrafficStats.setThreadStatsTag(android.os.Process.myUid())
    URL(strUrl).openConnection().run {
        this as HttpURLConnection
        requestMethod = "GET"
        // Reading responseCode sends the GET and reads the status line. Only an exact 200 reads
        // the body from inputStream.
        val response = if (responseCode == HttpURLConnection.HTTP_OK) {
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            val stringBuffer = StringBuffer()
            var inputLine: String?
            while (bufferedReader.readLine().also { inputLine = it } != null) {
                stringBuffer.append(inputLine)
            }
            bufferedReader.close()
            stringBuffer.toString()
        } else {
            // errorStream is used when the server supplied one. When it is null, codes below 400
            // (such as 204 or a 3xx) read inputStream, while 400 and above read an empty stream,
            // so the response is "".
            val bufferedReader = BufferedReader(InputStreamReader(errorStream ?: if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) inputStream else "".byteInputStream()))
            val stringBuffer = StringBuffer()
            var inputLine: String?
            while (bufferedReader.readLine().also { inputLine = it } != null) {
                stringBuffer.append(inputLine)
            }
            bufferedReader.close()
            stringBuffer.toString()
        }

        // The body is already fully buffered in a String, so the status check and the returned
        // object depend on that String, not on the open stream.
        disconnect()
        CheckHttpStatusCode(this, URL(strUrl), response)
        TrafficStats.clearThreadStatsTag()
        return UbiRemoteServiceResponse.GetChannel(response)
    }
}

/**
 * Same request and body reading as getChannel, on the device_status path. The raw body is passed
 * both to the GetDeviceStatus constructor and to its init, and the value init returns is what the
 * caller gets.
 */
fun UbiRemoteService.getDeviceStatus(context: Context, channelId: String): GetDeviceStatus {
    ULog("Requesting getDeviceStatus[$channelId]...")
    val strUrl = UbiServer.current(context).makeServiceUrl("channels/$channelId/device_status", UbiRemoteService.TOKEN)
    val url = if (!strUrl.isValidURL()) throw UbiError.InvalidURL else strUrl
    url.also {
        ULog("Requesting getDeviceStatus[$channelId]...$it")
    }

    TrafficStats.setThreadStatsTag(android.os.Process.myUid())
    URL(strUrl).openConnection().run {
        this as HttpURLConnection
        requestMethod = "GET"
        val response = if (responseCode == HttpURLConnection.HTTP_OK) {
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            val stringBuffer = StringBuffer()
            var inputLine: String?
            while (bufferedReader.readLine().also { inputLine = it } != null) {
                stringBuffer.append(inputLine)
            }
            bufferedReader.close()
            stringBuffer.toString()
        } else {
            val bufferedReader = BufferedReader(InputStreamReader(errorStream ?: if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) inputStream else "".byteInputStream()))
            val stringBuffer = StringBuffer()
            var inputLine: String?
            while (bufferedReader.readLine().also { inputLine = it } != null) {
                stringBuffer.append(inputLine)
            }
            bufferedReader.close()
            stringBuffer.toString()
        }

        disconnect()
        CheckHttpStatusCode(this, URL(strUrl), response)
        TrafficStats.clearThreadStatsTag()
        return GetDeviceStatus(response).init(response)
    }
}

/**
 * The payload goes out as query parameters on a PUT with no request body. The values are
 * URL-encoded but the keys are not. For example, {"name" to "My Tank"} appends "&name=My+Tank", in
 * the map's iteration order.
 */
fun UbiRemoteService.updateChannel(context: Context, channelId: String, payload: Map<String, String>): UbiRemoteServiceResponse.UpdateChannel {
    ULog("Requesting updateChannel...")
    var strUrl = UbiServer.current(context).makeServiceUrl("channels/$channelId", UbiRemoteService.TOKEN)
    payload.keys.forEach { key ->
        strUrl += "&$key=" + URLEncoder.encode(payload[key], "UTF-8")
    }
    val url = if (!strUrl.isValidURL()) throw UbiError.InvalidURL else strUrl
    url.also {
        ULog("Requesting updateChannel..$it")
    }

    URL(strUrl).openConnection().run {
        this as HttpURLConnection
        requestMethod = "PUT"
        setRequestProperty("Accept", "application/json")

        // No body bytes are passed, so the PUT carries only the URL parameters.
        val session = this.ubiSessionForRequest(this)
        CheckHttpStatusCode(this, URL(strUrl), session)

        return UbiRemoteServiceResponse.UpdateChannel(session)
    }
}

/**
 * POSTs to prefs/update. The body is the JSON text {"vpref": value} as UTF-8 bytes (toByteArray's
 * default charset), sent under the form-urlencoded Content-Type header set below.
 */
fun UbiRemoteService.updateChannelVPref(context: Context, channelId: String, vpref: String): UbiRemoteServiceResponse.UpdateChannelVPref {
    ULog("Requesting updateChannelVPref...")
    val strUrl = UbiServer.current(context).makeServiceUrl("channels/$channelId/prefs/update", UbiRemoteService.TOKEN)
    if (!strUrl.isValidURL()) throw UbiError.InvalidURL

    val connection = URL(strUrl).openConnection()
    connection.run {
        this as HttpURLConnection
        requestMethod = "POST"
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
        // HttpURLConnection only allows writing a request body when doOutput is true, so it is set
        // before the body bytes are handed over.
        doOutput = true

        val postData = JSONObject().run {
            put("vpref", vpref)
            this.toString().toByteArray()
        }

        val session = this.ubiSessionForRequest(this, postData)
        CheckHttpStatusCode(this, URL(strUrl), session)

        return UbiRemoteServiceResponse.UpdateChannelVPref(session)
    }
}

/**
 * Sends channel_id and the payload as one JSON object. channel_id is put first, so a payload key
 * also named "channel_id" replaces it. With org.json, putting a null value removes the key, so
 * null payload entries are left out of the body.
 */
fun UbiRemoteService.createVirtualField(context: Context, channelId: String, payload: Map<String, Any?>): UbiRemoteServiceResponse.CreateVirtualField {
    ULog("Requesting createVirtualField...")
    val strUrl = UbiServer.current(context).makeServiceUrl("channel_virtual_fields/create", UbiRemoteService.TOKEN)
    val url = if (!strUrl.isValidURL()) throw UbiError.InvalidURL else strUrl
    url.also {
        ULog("Requesting createVirtualField...$it")
    }

    URL(strUrl).openConnection().run {
        this as HttpURLConnection
        requestMethod = "POST"
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
        setRequestProperty("Accept", "application/json")
        doOutput = true

        // Key order in the resulting JSON text is not guaranteed to follow the payload map's
        // order.
        val postData = JSONObject().run {
            put("channel_id", channelId)
            payload.keys.forEach { key ->
                put(key, payload[key])
            }
            this.toString().toByteArray()
        }

        val session = this.ubiSessionForRequest(this, postData)
        CheckHttpStatusCode(this, URL(strUrl), session)

        return UbiRemoteServiceResponse.CreateVirtualField(session)
    }
}

/**
 * Mirrors createVirtualField, but the object carries virtual_id. A payload key "virtual_id"
 * overwrites it, and null values are dropped by JSONObject.put.
 */
fun UbiRemoteService.updateVirtualField(context: Context, virtualId: String, payload: Map<String, Any?>): UbiRemoteServiceResponse.UpdateVirtualField {
    ULog("Requesting updateVirtualField...")
    val strUrl = UbiServer.current(context).makeServiceUrl("channel_virtual_fields/update", UbiRemoteService.TOKEN)
    val url = if (!strUrl.isValidURL()) throw UbiError.InvalidURL else strUrl
    url.also {
        ULog("Requesting updateVirtualField...$it")
    }

    URL(strUrl).openConnection().run {
        this as HttpURLConnection
        requestMethod = "POST"
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
        setRequestProperty("Accept", "application/json")
        doOutput = true

        val postData = JSONObject().run {
            put("virtual_id", virtualId)
            payload.keys.forEach { key ->
                put(key, payload[key])
            }
            this.toString().toByteArray()
        }

        val session = this.ubiSessionForRequest(this, postData)
        CheckHttpStatusCode(this, URL(strUrl), session)

        return UbiRemoteServiceResponse.UpdateVirtualField(session)
    }
}

/**
 * virtual_id travels in the query string, unencoded. The POST sends no body and leaves doOutput
 * unset.
 */
fun UbiRemoteService.deleteVirtualField(context: Context, virtualId: String): UbiRemoteServiceResponse.DeleteVirtualField {
    ULog("Requesting deleteVirtualField...")
    var strUrl = UbiServer.current(context).makeServiceUrl("channel_virtual_fields/delete", UbiRemoteService.TOKEN)
    strUrl += "&virtual_id=$virtualId"
    val url = if (!strUrl.isValidURL()) throw UbiError.InvalidURL else strUrl
    url.also {
        ULog("Requesting deleteVirtualField...$it")
    }

    URL(strUrl).openConnection().run {
        this as HttpURLConnection
        requestMethod = "POST"
        setRequestProperty("Accept", "application/json")

        val session = this.ubiSessionForRequest(this)
        CheckHttpStatusCode(this, URL(strUrl), session)

        return UbiRemoteServiceResponse.DeleteVirtualField(session)
    }
}

/**
 * Asks for the first page only: pageNumber=0 with at most 50 items. channelId is appended as
 * given, without URL encoding.
 */
@Throws(UbiError.InvalidURL::class, IOException::class)
fun UbiRemoteService.listChannelTriggerLogs(context: Context, channelId: String): UbiRemoteServiceResponse.ListChannelTriggerLogs {
    ULog("Requesting listTriggerLogs...")
    var strUrl = UbiServer.current(context).makeServiceUrl("triggers", UbiRemoteService.TOKEN)
    strUrl += "&channel_id=$channelId&itemsPerPage=50&pageNumber=0"
    val url = if (!strUrl.isValidURL()) throw UbiError.InvalidURL else strUrl
    url.also {
        ULog("Requesting listTriggerLogs...$it")
    }

    URL(strUrl).openConnection().run {
        this as HttpURLConnection
        requestMethod = "GET"
        setRequestProperty("Accept", "application/json")

        val session = this.ubiSessionForRequest(this)
        CheckHttpStatusCode(this, URL(strUrl), session)

        return UbiRemoteServiceResponse.ListChannelTriggerLogs(session)
    }
}

/**
 * The access_type parameter comes from type.value. As with the trigger logs, only page 0 with 50
 * items is requested.
 */
@Throws(UbiError.InvalidURL::class, IOException::class)
fun UbiRemoteService.listChannelAccessLogs(context: Context, channelId: String, type: AccessType): UbiRemoteServiceResponse.ListChannelAccessLogs {
    ULog("Requesting listChannelAccessLogs...")
    var strUrl = UbiServer.current(context).makeServiceUrl("channels/$channelId/access_logs", UbiRemoteService.TOKEN)
    strUrl += "&access_type=${type.value}&itemsPerPage=50&pageNumber=0"
    val url = if (!strUrl.isValidURL()) throw UbiError.InvalidURL else strUrl
    url.also {
        ULog("Requesting listChannelAccessLogs...$it")
    }

    URL(strUrl).openConnection().run {
        this as HttpURLConnection
        requestMethod = "GET"
        setRequestProperty("Accept", "application/json")

        val session = this.ubiSessionForRequest(this)
        CheckHttpStatusCode(this, URL(strUrl), session)

        return UbiRemoteServiceResponse.ListChannelAccessLogs(session)
    }
}

/**
 * Sends the bitmap as a JPEG inside a multipart/form-data POST under the field name channel_icon.
 * No Accept header is set here.
 */
fun UbiRemoteService.uploadChannelAvatar(context: Context, channelId: String, image: Bitmap): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting uploadChannelAvatar...")
    val strUrl = UbiServer.current(context).makeServiceUrl("channels/$channelId/upload_icon", UbiRemoteService.TOKEN)
    if (!strUrl.isValidURL()) throw UbiError.InvalidURL
    ULog(strUrl)

    val connection = URL(strUrl).openConnection()
    connection.run {
        this as HttpURLConnection
        // A fresh random UUID is the part delimiter for each upload, and the same string is put in
        // the Content-Type header further down.
        val boundary = UUID.randomUUID().toString()
        val outputStream = ByteArrayOutputStream()
        val dataOutputStream = DataOutputStream(outputStream)

        val imageStream = ByteArrayOutputStream()
        // Quality 80 on the 0–100 scale. The whole compressed image, and then the full multipart
        // body, are held in memory as byte arrays before sending.
        image.compress(Bitmap.CompressFormat.JPEG, 80, imageStream)
        val imageData = imageStream.toByteArray()

        // Single-part multipart body carrying the icon image
        dataOutputStream.writeBytes("--$boundary\r\n")
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"channel_icon\"; filename=\"channel_icon.jpg\"\r\n")
        dataOutputStream.writeBytes("Content-Type: image/jpeg\r\n\r\n")
        dataOutputStream.write(imageData)
        // The closing delimiter is the boundary followed by "--". The CRLF before it ends the
        // image bytes so they are not taken as part of the delimiter line.
        dataOutputStream.writeBytes("\r\n--$boundary--\r\n")
        val body = outputStream.toByteArray()

        // Method and headers are set only after the body is built, but still before the connection
        // is handed to ubiSessionForRequest.
        requestMethod = "POST"
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        doOutput = true

        val session = this.ubiSessionForRequest(this, body)
        CheckHttpStatusCode(this, URL(strUrl), session)

        return UbiRemoteServiceResponse.GenericResponse(session)
    }
}

/**
 * The password itself is never sent. The query carries hash_password, which toChannelSignature
 * derives from the password, channelId and TOKEN, and the request uses DELETE.
 */
fun UbiRemoteService.deleteChannel(context: Context, channelId: String, password: String): UbiRemoteServiceResponse.DeleteChannel {
    ULog("Requesting deleteChannel...")
    var strUrl = UbiServer.current(context).makeServiceUrl("channels/$channelId/device", UbiRemoteService.TOKEN)
    strUrl += "&hash_password=" + password.toChannelSignature(channelId, UbiRemoteService.TOKEN)
    val url = if (!strUrl.isValidURL()) throw UbiError.InvalidURL else strUrl
    url.also {
        // The log keeps only the part of the URL before "&hash_password=", so the signature is
        // never written to the log.
        ULog("Requesting deleteChannel..." + it.substringBefore("&hash_password="))
    }

    URL(strUrl).openConnection().run {
        this as HttpURLConnection
        requestMethod = "DELETE"
        setRequestProperty("Accept", "application/json")

        val session = this.ubiSessionForRequest(this)
        CheckHttpStatusCode(this, URL(strUrl), session)

        return UbiRemoteServiceResponse.DeleteChannel(session)
    }
}

/**
 * A DELETE on feeds/clear carrying email_code. begin and end are optional and each is sent only
 * when non-null, so one side of the range can be left open.
 */
@Throws(UbiError.InvalidURL::class, IOException::class)
fun UbiRemoteService.clearChannelData(context: Context, channelId: String, code: String, begin: Date? = null, end: Date? = null): UbiRemoteServiceResponse.ClearChannelData {
    ULog("Requesting clearChannelData...")
    var strUrl = UbiServer.current(context).makeServiceUrl("channels/$channelId/feeds/clear", UbiRemoteService.TOKEN)
    strUrl += "&email_code=$code"
    if (begin != null) {
        // Date.time is in milliseconds and is divided by 1000 to get whole seconds, which drops
        // the remainder: a time of 90_500 ms is sent as start=90.
        strUrl += "&start=" + ((begin.time / 1000)).toInt().string
    }
    if (end != null) {
        strUrl += "&end=" + ((end.time / 1000)).toInt().string
    }
    val url = if (!strUrl.isValidURL()) throw UbiError.InvalidURL else strUrl
    url.also {
        ULog("Requesting clearChannelData...$it")
    }

    URL(strUrl).openConnection().run {
        this as HttpURLConnection
        requestMethod = "DELETE"
        setRequestProperty("Accept", "application/json")

        val session = this.ubiSessionForRequest(this)
        CheckHttpStatusCode(this, URL(strUrl), session)

        return UbiRemoteServiceResponse.ClearChannelData(session)
    }
}

/**
 * The command goes in a form-urlencoded POST body as the single field command_string.
 */
fun UbiRemoteService.sendCommand(context: Context, channelId: String,command:String): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting sendCommand...")
    val strUrl = UbiServer.current(context).makeServiceUrl("channels/$channelId/commands", UbiRemoteService.TOKEN)
    val url = if (!strUrl.isValidURL()) throw UbiError.InvalidURL else strUrl
    url.also {
        ULog("Requesting sendCommand...$it")
    }

    URL(strUrl).openConnection().run {
        this as HttpURLConnection
        requestMethod = "POST"
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
        setRequestProperty("Accept", "application/json")
        doOutput = true

        // The command is form-encoded, so any "&", "=" or "+" it contains stays part of the value.
        val postData =  ("command_string=" + URLEncoder.encode(command, "UTF-8")).toByteArray()
        val session = this.ubiSessionForRequest(this, postData)
        CheckHttpStatusCode(this, URL(strUrl), session)

        return UbiRemoteServiceResponse.GenericResponse(session)
    }
}

/**
 * The JSON is turned into text with stringify and then sent through the String overload, so it
 * arrives URL-encoded as command_string.
 */
fun UbiRemoteService.sendCommand(context: Context, channelId: String,payload:JSONObject): UbiRemoteServiceResponse.GenericResponse =
    sendCommand(context, channelId,payload.stringify())

/**
 * Differs from fetchFeeds only in using the summary path. It asks for at most 10000 results,
 * timestamps in milliseconds, and the given timezone key, which is appended unencoded.
 */
fun UbiRemoteService.fetchFeedsSummary(context: Context, channel: UbiChannel, from: Date?, to: Date?, timezone: UbiTimezone): UbiRemoteServiceResponse.FetchFeeds {
    // begin and end are used only to build the query. The original from and to, even when null,
    // are what the response object receives.
    val begin = from
    val end = to
    ULog("Requesting fetchFeeds[${channel.channelId}]...")
    val channelId = channel.channelId
    var strUrl = UbiServer.current(context).makeServiceUrl("channels/$channelId/summary", UbiRemoteService.TOKEN)
    strUrl += "&created_at_long=milliseconds&results=10000&timezone=${timezone.key}"
    begin?.also {
        // The date is formatted with ubiServerFormat in the requested zone, not the device's
        // default zone, and then URL-encoded so characters in the formatted text cannot break the
        // query string.
        strUrl += "&start=" + URLEncoder.encode(it.ubiServerFormat(timeZone = timezone.toTimeZone()), "UTF-8")
    }
    end?.also {
        strUrl += "&end=" + URLEncoder.encode(it.ubiServerFormat(timeZone = timezone.toTimeZone()), "UTF-8")
    }
    val url = if (!strUrl.isValidURL()) throw UbiError.InvalidURL else strUrl
    url.also {
        ULog("Requesting fetchFeeds[${channel.channelId}]...$it")
    }

    URL(strUrl).openConnection().run {
        this as HttpURLConnection
        requestMethod = "GET"
        setRequestProperty("Accept", "application/json")

        val session = this.ubiSessionForRequest(this)
        CheckHttpStatusCode(this, URL(strUrl), session)

        return UbiRemoteServiceResponse.FetchFeeds(session, channel, from, to)

    }
}

/**
 * Same query as fetchFeedsSummary (milliseconds timestamps, 10000 results, timezone key, optional
 * start and end) against the full feeds path.
 */
fun UbiRemoteService.fetchFeeds(context: Context, channel: UbiChannel, from: Date?, to: Date?, timezone: UbiTimezone): UbiRemoteServiceResponse.FetchFeeds {
    val begin = from
    val end = to
    ULog("Requesting fetchFeeds[${channel.channelId}]...")
    val channelId = channel.channelId
    var strUrl = UbiServer.current(context).makeServiceUrl("channels/$channelId/feeds", UbiRemoteService.TOKEN)
    strUrl += "&created_at_long=milliseconds&results=10000&timezone=${timezone.key}"
    begin?.also {
        strUrl += "&start=" + URLEncoder.encode(it.ubiServerFormat(timeZone = timezone.toTimeZone()), "UTF-8")
    }
    end?.also {
        strUrl += "&end=" + URLEncoder.encode(it.ubiServerFormat(timeZone = timezone.toTimeZone()), "UTF-8")
    }
    val url = if (!strUrl.isValidURL()) throw UbiError.InvalidURL else strUrl
    url.also {
        ULog("Requesting fetchFeeds[${channel.channelId}]...$it")
    }

    URL(strUrl).openConnection().run {
        this as HttpURLConnection
        requestMethod = "GET"
        setRequestProperty("Accept", "application/json")

        val session = this.ubiSessionForRequest(this)
        CheckHttpStatusCode(this, URL(strUrl), session)

        // channel, from and to go into FetchFeeds along with the session, so the response can be
        // read against the range that was requested.
        return UbiRemoteServiceResponse.FetchFeeds(session, channel, from, to)
    }
}

/**
 * Adds recent and limit only when they are non-null. For example, recent = 5 with limit = null
 * appends just "&recent=5", and both null leaves the query as makeServiceUrl built it.
 */
@Throws(UbiError.InvalidHttpResponse::class, UbiError.InvalidURL::class, IOException::class)
fun UbiRemoteService.listChannelRecentCommands(
        context: Context,
        channelId: String,
        recent:Int? = null,
        limit:Int? = null): UbiRemoteServiceResponse.GenericResponse
{
    ULog("Requesting listChannelRecentCommands...")
    var strUrl = UbiServer.current(context).makeServiceUrl("channels/$channelId/recent_commands", UbiRemoteService.TOKEN)

    recent?.also { number ->
        strUrl += "&recent=" + number
    }
    limit?.also { number ->
        strUrl += "&limit=" + number
    }
    // The @Throws list above affects only Java callers; in Kotlin these exceptions stay unchecked
    // whatever is listed.
    val url = if (!strUrl.isValidURL()) throw UbiError.InvalidURL else strUrl
    url.also {
        ULog("Requesting listChannelRecentCommands...$it")
    }

    URL(strUrl).openConnection().run {
        this as HttpURLConnection
        requestMethod = "GET"
        setRequestProperty("Accept", "application/json")

        val session = this.ubiSessionForRequest(this)
        CheckHttpStatusCode(this, URL(strUrl), session)

        return UbiRemoteServiceResponse.GenericResponse(session)

    }
}

// endregion
