/*
 * Sends the account calls of UbiRemoteService, and every call is built the same way over
 * HttpURLConnection. makeServiceUrl gives the endpoint from the passed server or from
 * UbiServer.current, and a result that is not http or https throws UbiError.InvalidURL before any
 * connection opens. Headers and an optional body are set, ubiSessionForRequest sends the request
 * and returns the reply, CheckHttpStatusCode checks its status, and the reply is wrapped in the
 * matching UbiRemoteServiceResponse type. The two login steps build their URL without a token,
 * while the other calls pass UbiRemoteService.TOKEN.
 */
package com.melrorio.android.iotconsole.services.remote.account

import android.content.Context
import android.graphics.Bitmap
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.extensions.ubiSessionForRequest
import com.melrorio.android.iotconsole.extensions.string.isValidURL
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.CheckHttpStatusCode
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.UbiRemoteServiceResponse
import com.melrorio.android.iotconsole.services.utils.ULog
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

/**
 * Form body with every value URL-encoded, for the calls below that post k=v pairs.
 */
private fun formBody(vararg fields: Pair<String, String>): ByteArray =
    fields.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray()

/**
 * The login calls go to the given server when one is passed (adding a cached account on another
 * server), else to the current one. They carry no token.
 */
fun UbiRemoteService.login(context: Context, username: String, password: String, server: UbiServer? = null): UbiRemoteServiceResponse.Login {
    // Only the step name is logged, never the username or the password.
    ULog("Requesting login...")

    // A null server means UbiServer.current(context), and no token goes into this URL.
    val endpoint = (server ?: UbiServer.current(context)).makeServiceUrl("accounts/login")
    // isValidURL needs an absolute http or https URL with a host, so a server with a malformed
    // base fails here.
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    // openConnection does not connect yet, so the method, the headers and doOutput must all be set
    // before ubiSessionForRequest sends anything.
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "POST"
    client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
    client.setRequestProperty("Accept", "application/json")
    // doOutput must be true for HttpURLConnection to accept a request body.
    client.doOutput = true
    // formBody encodes the values, so a password a&b=c is sent as password=a%26b%3Dc and can't
    // split the form.
    val postContent = formBody("username" to username, "password" to password)
    val response = client.ubiSessionForRequest(client, postContent)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.Login(response)
}

/**
 * Second step with the code of the primary method (the 2FA app).
 */
fun UbiRemoteService.loginNextStep(context: Context, username: String, primaryTempToken: String, code: String, server: UbiServer? = null): UbiRemoteServiceResponse.Login {
    // Six arguments select the overload with authType, so this call never resolves to itself.
    return loginNextStep(context, username, primaryTempToken, code, "primary", server)
}

/**
 * Second step with the method named by authType ("primary", or "secondary" for a recovery code).
 */
fun UbiRemoteService.loginNextStep(context: Context, username: String, primaryTempToken: String, code: String, authType: String, server: UbiServer? = null): UbiRemoteServiceResponse.Login {
    ULog("Requesting loginNextStep...")

    // The path extends the login path with next_step, and the server argument works as in login.
    val endpoint = (server ?: UbiServer.current(context)).makeServiceUrl("accounts/login/next_step")
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "POST"
    client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
    client.setRequestProperty("Accept", "application/json")
    client.doOutput = true
    // The values are encoded and sent in this order; a code typed as 123 456 goes as code=123+456.
    val postContent = formBody(
        "username" to username,
        "primary_temp_token" to primaryTempToken,
        "code" to code,
        "auth_type" to authType
    )
    // The reply is wrapped as a Login, like the first step's, so callers read both steps with one
    // type.
    val response = client.ubiSessionForRequest(client, postContent)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.Login(response)
}

fun UbiRemoteService.getAccount(context: Context): UbiRemoteServiceResponse.GetAccount {
    ULog("Requesting getAccount...")

    // From here on the endpoint carries UbiRemoteService.TOKEN. The GET calls set no Content-Type
    // or doOutput, since they send no body.
    val endpoint = UbiServer.current(context).makeServiceUrl("accounts/view", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    // Called without a body argument, unlike the POST calls.
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.GetAccount(response)
}

fun UbiRemoteService.getAccountPlan(context: Context): UbiRemoteServiceResponse.GetAccountPlan {
    ULog("Requesting getAccountPlan...")

    // Same request as getAccount apart from the path and the response type.
    val endpoint = UbiServer.current(context).makeServiceUrl("accounts/user_plan", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.GetAccountPlan(response)
}

fun UbiRemoteService.getAccountPreferences(context: Context): UbiRemoteServiceResponse.GetAccountPreferences {
    ULog("Requesting getAccountPreferences...")

    // This path serves the preferences that saveAccountPreferences posts to its update sub-path.
    val endpoint = UbiServer.current(context).makeServiceUrl("accounts/settings", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.GetAccountPreferences(response)
}

/**
 * The preferences travel as JSON text under "settings", the form getAccountPreferences reads back.
 */
fun UbiRemoteService.saveAccountPreferences(context: Context, preferences: JSONObject): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting saveAccountPreferences...")

    val endpoint = UbiServer.current(context).makeServiceUrl("accounts/settings/update", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "POST"
    // A JSON body, unlike the form posts in this file.
    client.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    client.setRequestProperty("Accept", "application/json")
    client.doOutput = true
    val jsonObject = JSONObject()
    // The preferences are put in as a string, so {"a":1} is sent as {"settings":"{\"a\":1}"} and
    // not as a nested object.
    jsonObject.put("settings", preferences.toString())
    val postContent = jsonObject.toString()
    // Kotlin's toByteArray defaults to UTF-8, which matches the charset in the header.
    val response = client.ubiSessionForRequest(client, postContent.toByteArray())
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.GenericResponse(response)
}

/**
 * platform is "android" for a Firebase token and "jpush" for a JPush registration id.
 */
fun UbiRemoteService.bindDevicePushKey(context: Context, pushKey: String, platform: String): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting bindDevicePushKey...")

    val endpoint = UbiServer.current(context).makeServiceUrl("accounts/bind_push_key", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "POST"
    client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
    client.setRequestProperty("Accept", "application/json")
    client.doOutput = true
    // Both values are encoded, and the platform string is sent as given, with no check here.
    val postContent = formBody("push_key" to pushKey, "platform" to platform)
    val response = client.ubiSessionForRequest(client, postContent)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.GenericResponse(response)
}

fun UbiRemoteService.unbindDevicePushKey(context: Context, pushKey: String): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting unbindDevicePushKey...")

    val endpoint = UbiServer.current(context).makeServiceUrl("accounts/unbind_push_key", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "POST"
    client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
    client.setRequestProperty("Accept", "application/json")
    client.doOutput = true
    // Only the key is sent; no platform goes with the unbind.
    val postContent = formBody("push_key" to pushKey)
    val response = client.ubiSessionForRequest(client, postContent)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.GenericResponse(response)
}

/**
 * Same single-part multipart upload as the channel icon, under the part name "avatar".
 */
fun UbiRemoteService.uploadAccountAvatar(context: Context, image: Bitmap): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting uploadAccountAvatar...")

    // The endpoint is checked first, so an invalid URL throws before the image is compressed.
    val endpoint = UbiServer.current(context).makeServiceUrl("accounts/upload_avatar", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    // A random UUID as the boundary is all but sure not to appear in the JPEG bytes, where it
    // would cut the part short.
    val boundary = UUID.randomUUID().toString()
    val outputStream = ByteArrayOutputStream()
    val dataOutputStream = DataOutputStream(outputStream)

    val imageStream = ByteArrayOutputStream()
    // The image is always JPEG at quality 80, whatever the bitmap holds; any transparency is lost,
    // because JPEG has no alpha.
    image.compress(Bitmap.CompressFormat.JPEG, 80, imageStream)
    val imageData = imageStream.toByteArray()

    // Each header line ends in CRLF, and a blank line separates the part headers from the image
    // bytes, as multipart/form-data requires.
    dataOutputStream.writeBytes("--$boundary\r\n")
    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.jpg\"\r\n")
    dataOutputStream.writeBytes("Content-Type: image/jpeg\r\n\r\n")
    dataOutputStream.write(imageData)
    // A CRLF ends the image data, then the boundary with two trailing dashes closes the body.
    dataOutputStream.writeBytes("\r\n--$boundary--\r\n")
    // The whole body is in memory before the connection opens, so a large bitmap is held once as
    // imageData and again in body.
    val body = outputStream.toByteArray()

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "POST"
    // This boundary must equal the one written into the body, or the server cannot split out the
    // part.
    client.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    client.setRequestProperty("Accept", "application/json")
    client.doOutput = true
    // The prebuilt multipart bytes are the whole request body.
    val response = client.ubiSessionForRequest(client, body)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.GenericResponse(response)
}

/**
 * The account password confirms the change.
 */
fun UbiRemoteService.updateAccountTimezone(context: Context, timezone: String, userId: String, password: String): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting updateAccountTimezone...")

    val endpoint = UbiServer.current(context).makeServiceUrl("accounts/update_timezone", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "POST"
    client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
    client.setRequestProperty("Accept", "application/json")
    client.doOutput = true
    // The values are encoded, e.g. the timezone Asia/Shanghai is sent as Asia%2FShanghai.
    val postContent = formBody("user_id" to userId, "timezone" to timezone, "password" to password)
    val response = client.ubiSessionForRequest(client, postContent)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.GenericResponse(response)
}

fun UbiRemoteService.checkOAuthAlexa(context: Context): UbiRemoteServiceResponse.CheckOAuthAlexa {
    ULog("Requesting checkOAuthAlexa...")

    // The three OAuth checks differ only in the path segment and the response type they return.
    val endpoint = UbiServer.current(context).makeServiceUrl("accounts/oauth/alexa", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.CheckOAuthAlexa(response)
}

fun UbiRemoteService.checkOAuthWechat(context: Context): UbiRemoteServiceResponse.CheckOAuthWechat {
    ULog("Requesting checkOAuthWechat...")

    val endpoint = UbiServer.current(context).makeServiceUrl("accounts/oauth/wechat", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.CheckOAuthWechat(response)
}

fun UbiRemoteService.checkOAuthLine(context: Context): UbiRemoteServiceResponse.CheckOAuthLine {
    ULog("Requesting checkOAuthLine...")

    val endpoint = UbiServer.current(context).makeServiceUrl("accounts/oauth/line", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.CheckOAuthLine(response)
}

fun UbiRemoteService.getWechatBindingQRData(context: Context): UbiRemoteServiceResponse.GetWechatBindingQRData {
    ULog("Requesting getWechatBindingQRData...")

    // The QR data comes from a sub-path of the WeChat OAuth check.
    val endpoint = UbiServer.current(context).makeServiceUrl("accounts/oauth/wechat/qrcode", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.GetWechatBindingQRData(response)
}
