/*
 * Extension functions on UbiRemoteService that each make one HTTP request and hand the body to a
 * response type. Most follow the same path. They take the server chosen for the Context and build
 * an endpoint with makeServiceUrl, usually passing UbiRemoteService.TOKEN, then append query
 * parameters. An endpoint that fails isValidURL raises UbiError.InvalidURL. Otherwise they open an
 * HttpURLConnection, set the method and headers, send through ubiSessionForRequest, and pass
 * client, URL and body to CheckHttpStatusCode before wrapping the body. The exceptions are
 * getAPNList, which reads the stream itself, getIPCountry, which parses the body to a string, and
 * checkServerConnectivity, which returns a Boolean.
 */
package com.melrorio.android.iotconsole.services.remote.utils

import android.content.Context
import android.net.TrafficStats
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.extensions.getUbiLangCode
import com.melrorio.android.iotconsole.extensions.ubiSessionForRequest
import com.melrorio.android.iotconsole.extensions.string.isValidURL
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.CheckHttpStatusCode
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.UbiRemoteServiceResponse
import com.melrorio.android.iotconsole.services.utils.ULog
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

fun UbiRemoteService.getTimezones(context: Context): UbiRemoteServiceResponse.GetTimezones {
    ULog("Requesting getTimezones...")

    // The current server is looked up on every call from the Context, so a server change takes
    // effect on the next request without any cached state here.
    val endpoint = UbiServer.current(context).makeServiceUrl("constants/timezones", UbiRemoteService.TOKEN)
    // A rejected endpoint raises UbiError.InvalidURL before any connection is opened, so no
    // network traffic happens for it.
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    val response = client.ubiSessionForRequest(client)
    // The check is given the body as well as the client, and the response type is built only after
    // the check returns.
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.GetTimezones(response)
}

/**
 * The request goes to the given server's endpoint, so each server of a race is asked on its own host.
 */
fun UbiRemoteService.getIPCountry(context: Context, server: UbiServer): String {
    ULog("Requesting getIPCountry[$server]...")

    // Unlike the calls that use the current server, no TOKEN is passed to makeServiceUrl here.
    val endpoint = server.makeServiceUrl("utilities/ip-info")
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)

    try {
        val json = JSONObject(response)
        // optString yields "" when the key is missing, so a missing and an empty country both
        // reach the length check below.
        val countryCode = json.optString("country")
        if(countryCode.length <= 0) throw UbiError.InvalidHttpResponse
        return countryCode;
    } catch (e: JSONException) {
        // A body that isn't a JSON object is reported the same way as a missing country, so
        // callers see one error type for any unusable answer.
        throw UbiError.InvalidHttpResponse
    } catch (ex: Exception) {
        // Any other exception is rethrown unchanged.
        throw ex
    }
}

fun UbiRemoteService.getAPNList(context: Context): UbiRemoteServiceResponse.GetAPNList {
    ULog("Requesting getAPNList...")

    val endpoint = UbiServer.current(context).makeServiceUrl("get_mobile_apn_list", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    // Tags this thread's socket traffic with the app's uid for TrafficStats accounting; the
    // finally below clears the tag even when the request or read fails.
    TrafficStats.setThreadStatsTag(android.os.Process.myUid())
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    // Both values are milliseconds, so connecting and each read may take up to 10 seconds before a
    // timeout exception is thrown.
    client.connectTimeout = 10000
    client.readTimeout = 10000
    var line: String?
    val response = StringBuffer()
    try {
        // Reading responseCode sends the request. Any status other than 200 reads the error stream
        // instead, and a null error stream is replaced by an empty one, so the reader always has a
        // stream and the body becomes "".
        val reader = if (client.responseCode == HttpURLConnection.HTTP_OK)
            BufferedReader((InputStreamReader(client.inputStream)))
        else
            BufferedReader((InputStreamReader(client.errorStream ?: "".byteInputStream())))
        try {
            do {
                // readLine strips line endings, so a body of "a\nb" is collected as "ab".
                line = reader.readLine()
                if (line != null) {
                    response.append(line)
                    continue
                }
                break
            } while (true)
        } finally {
            reader.close()
        }
    } finally {
        // Runs whether or not the read threw, so the tag is not left on this thread and the
        // connection is released.
        TrafficStats.clearThreadStatsTag()
        client.disconnect()
    }
    // Unlike the other calls, the status is checked only after the body has been fully read and
    // the connection closed.
    CheckHttpStatusCode(client, url, response.toString())
    return UbiRemoteServiceResponse.GetAPNList(response.toString())
}

fun UbiRemoteService.searchAccount(context: Context, pattern: String): UbiRemoteServiceResponse.SearchAccount {
    ULog("Requesting searchAccount...")

    // When TOKEN is passed, later code appends parameters with "&" directly to what makeServiceUrl
    // returns, so that result is expected to carry a query already.
    var endpoint = UbiServer.current(context).makeServiceUrl("accounts/search", UbiRemoteService.TOKEN)
    // The pattern is URL-encoded, so any text can be searched for.
    endpoint += "&username="+ URLEncoder.encode(pattern, "UTF-8")
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    ULog("Requesting searchAccount...$endpoint")

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)

    return UbiRemoteServiceResponse.SearchAccount(response)
}

fun UbiRemoteService.getSMSPriceOfChina(context: Context): UbiRemoteServiceResponse.GetSMSPriceOfChina {
    ULog("Requesting getSMSPriceOfChina...")

    var endpoint = UbiServer.current(context).makeServiceUrl("finance/china_sms_voice_pricing", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    ULog("Requesting getSMSPriceOfChina..."+endpoint)

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)

    return UbiRemoteServiceResponse.GetSMSPriceOfChina(response)
}

fun UbiRemoteService.getSMSPriceOfInternational(context: Context): UbiRemoteServiceResponse.GetSMSPriceOfInternational {
    ULog("Requesting getSMSPriceOfInternational...")

    var endpoint = UbiServer.current(context).makeServiceUrl("finance/sms_pricing", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    ULog("Requesting getSMSPriceOfInternational..."+endpoint)

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)

    return UbiRemoteServiceResponse.GetSMSPriceOfInternational(response)
}

fun UbiRemoteService.getVoiceCallPriceOfChina(context: Context): UbiRemoteServiceResponse.GetVoiceCallPriceOfChina {
    ULog("Requesting getVoiceCallPriceOfChina...")

    // The same path as getSMSPriceOfChina is requested; only the response type differs.
    var endpoint = UbiServer.current(context).makeServiceUrl("finance/china_sms_voice_pricing", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    ULog("Requesting getVoiceCallPriceOfChina..."+endpoint)

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)

    return UbiRemoteServiceResponse.GetVoiceCallPriceOfChina(response)
}

fun UbiRemoteService.getVoiceCallPriceOfInternational(context: Context, phoneNumber : String): UbiRemoteServiceResponse.GetVoiceCallPriceOfInternational {
    ULog("Requesting getVoiceCallPriceOfInternational...")

    var endpoint = UbiServer.current(context).makeServiceUrl("finance/international_voice_pricing", UbiRemoteService.TOKEN)
    // The phone number is URL-encoded, so a leading "+" is not read as a space.
    endpoint += "&number=" + URLEncoder.encode(phoneNumber, "UTF-8") + "&platform=io"
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    ULog("Requesting getVoiceCallPriceOfInternational..."+endpoint)

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)

    return UbiRemoteServiceResponse.GetVoiceCallPriceOfInternational(response)
}

fun UbiRemoteService.getVirtualFieldSourceFunctionList(context: Context): UbiRemoteServiceResponse.GetVirtualFieldSourceFunctionList {
    ULog("Requesting getVirtualFieldSourceFunctionList...")

    var endpoint = UbiServer.current(context).makeServiceUrl("channel_virtual_fields/public_functions/list", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    ULog("Requesting getVirtualFieldSourceFunctionList..."+endpoint)

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)

    return UbiRemoteServiceResponse.GetVirtualFieldSourceFunctionList(response)
}

fun UbiRemoteService.requestEmailCode(context: Context): UbiRemoteServiceResponse.RequestEmailCode {
    ULog("Requesting requestEmailCode...")

    val endpoint = UbiServer.current(context).makeServiceUrl("identify/action/email", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    // ubiSessionForRequest is called without a body argument here, unlike the binding requests
    // below that pass their form or JSON bytes.
    client.requestMethod = "POST"
    client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
    client.setRequestProperty("Accept", "application/json")
    client.doOutput = true
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.RequestEmailCode(response)
}

fun UbiRemoteService.requestBindingEmailSendCode(context: Context, email: String): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting requestBindingEmail_sendCode...")

    var endpoint = UbiServer.current(context).makeServiceUrl("accounts/verify/add_email_send_verify", UbiRemoteService.TOKEN)
    // The email is sent twice: URL-encoded in the query, and again with token_id in the form body
    // built below.
    endpoint += "&email=" + URLEncoder.encode(email, "UTF-8")
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "POST"
    client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
    client.setRequestProperty("Accept", "application/json")
    client.doOutput = true
    val postContent = ("token_id="+ UbiRemoteService.TOKEN+"&email="+URLEncoder.encode(email, "UTF-8"))
    // Kotlin's toByteArray encodes with UTF-8 by default, which agrees with the charset named in
    // the header.
    val response = client.ubiSessionForRequest(client, postContent.toByteArray())
    CheckHttpStatusCode(client, url, response)

    return UbiRemoteServiceResponse.GenericResponse(response)
}

fun UbiRemoteService.requestBindingEmailVerifyCode(context: Context, email: String, code: String): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting requestBindingEmail_verifyCode...")

    var endpoint = UbiServer.current(context).makeServiceUrl("accounts/verify/email_verify", UbiRemoteService.TOKEN)
    endpoint += "&email=" + URLEncoder.encode(email, "UTF-8")
    endpoint += "&email_code=" + code
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "POST"
    client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
    client.setRequestProperty("Accept", "application/json")
    client.doOutput = true
    // The body repeats the query's email and code together with token_id.
    val postContent = ("token_id="+ UbiRemoteService.TOKEN+"&email="+URLEncoder.encode(email, "UTF-8")+"&email_code="+code)
    val response = client.ubiSessionForRequest(client, postContent.toByteArray())
    CheckHttpStatusCode(client, url, response)

    return UbiRemoteServiceResponse.GenericResponse(response)
}

fun UbiRemoteService.requestBindingMobileSendCode(context: Context, mobile: String): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting requestBindingMobile_sendCode...")

    val endpoint= UbiServer.current(context).makeServiceUrl("accounts/bind_mobile_step1", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "POST"
    client.doOutput = true
    // The body is a JSON object such as {"mobile":"123"}. JSONObject escapes quotes and
    // backslashes in the value, so any string can be sent.
    val jsonObject = JSONObject()
    jsonObject.put("mobile", mobile)
    val postContent = jsonObject.toString()
    val response = client.ubiSessionForRequest(client, postContent.toByteArray())
    CheckHttpStatusCode(client, url, response)

    return UbiRemoteServiceResponse.GenericResponse(response)
}

fun UbiRemoteService.requestBindingMobileVerifyCode(context: Context, mobile: String, code: String): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting requestBindingMobile_verifyCode...")

    val endpoint= UbiServer.current(context).makeServiceUrl("accounts/bind_mobile_step2", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "POST"
    client.doOutput = true
    val jsonObject = JSONObject()
    jsonObject.put("mobile", mobile)
    // The verify step sends the same mobile together with the code under "sms_code", e.g.
    // {"mobile":"123","sms_code":"4567"}.
    jsonObject.put("sms_code", code)
    val postContent = jsonObject.toString()
    val response = client.ubiSessionForRequest(client, postContent.toByteArray())
    CheckHttpStatusCode(client, url, response)

    return UbiRemoteServiceResponse.GenericResponse(response)
}

fun UbiRemoteService.getExtendedModules(context: Context, urlStr: String? = null): UbiRemoteServiceResponse.GetExtendedModules {
    ULog("Requesting getExtendedModules...")

    var endpoint = urlStr?.let{
        if(it.isNotEmpty()) it + "?token_id=" + UbiRemoteService.TOKEN else null
    }?: UbiServer.current(context).makeServiceUrl("configs/extended-modules", UbiRemoteService.TOKEN)

    // locales[0] is the first locale in the user's preference list. Configuration.getLocales needs
    // API level 24 or higher.
    val locale = context.resources.configuration.locales[0]
    endpoint += "&language="+ locale.getUbiLangCode() + "&platform=android"
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    ULog("Requesting getExtendedModules..."+endpoint)

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)

    return UbiRemoteServiceResponse.GetExtendedModules(response)
}

fun UbiRemoteService.getExtendedProducts(context: Context, urlStr: String? = null): UbiRemoteServiceResponse.GetExtendedProducts {
    ULog("Requesting getExtendedProducts...")

    // Same endpoint choice as getExtendedModules: a non-empty urlStr wins and gets the token,
    // otherwise the all.json path on the current server is used.
    var endpoint = urlStr?.let{
        if(it.isNotEmpty()) it + "?token_id=" + UbiRemoteService.TOKEN else null
    }?: UbiServer.current(context).makeServiceUrl("configs/extended-products/all.json", UbiRemoteService.TOKEN)

    val locale = context.resources.configuration.locales[0]
    endpoint += "&language="+ locale.getUbiLangCode() + "&platform=android"
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    ULog("Requesting getExtendedModules..."+endpoint)

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)

    // The final endpoint, with token, language and platform included, is passed along with the
    // body, so the response can tell which URL produced it.
    return UbiRemoteServiceResponse.GetExtendedProducts(response, endpoint)
}

/**
 * Fetches a caller-supplied URL as given, adding no token, language or platform parameters. It
 * sends no Accept header, so non-JSON files are requested the same way.
 */
fun UbiRemoteService.getExtendedProductsLocalizedFile(urlStr: String): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting getExtendedProductsLocalizedFile...")
    if(!urlStr.isValidURL()) throw UbiError.InvalidURL
    ULog("Requesting getExtendedProductsLocalizedFile..."+urlStr)

    val url = URL(urlStr)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)

    return UbiRemoteServiceResponse.GenericResponse(response)
}

fun UbiRemoteService.getChannelPlans(context: Context): UbiRemoteServiceResponse.GetChannelPlans {
    ULog("Requesting getChannelPlans...")

    val endpoint = UbiServer.current(context).makeServiceUrl("plan/list", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)

    return UbiRemoteServiceResponse.GetChannelPlans(response)
}

fun UbiRemoteService.getWhatsAppPrice(context: Context): UbiRemoteServiceResponse.GetWhatsAppPrice {
    ULog("Requesting getWhatsAppPrice...")

    val endpoint = UbiServer.current(context).makeServiceUrl("finance/international_whatsapp_pricing",
        UbiRemoteService.TOKEN
    )
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    ULog("Requesting getWhatsAppPrice..."+endpoint)

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)

    return UbiRemoteServiceResponse.GetWhatsAppPrice(response)
}

fun UbiRemoteService.checkServerConnectivity(context: Context): Boolean {
    ULog("Requesting ping...")

    // The ping path is built without TOKEN, so it can be called without that token being set.
    val endpoint = UbiServer.current(context).makeServiceUrl("ping")
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    ULog("Requesting ping..."+endpoint)

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    // OPTIONS is used instead of GET; the body is still read and passed to the status check.
    client.requestMethod = "OPTIONS"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)
    // This never returns false; a problem reaches the caller only as an exception thrown by the
    // calls above.
    return true
}

fun UbiRemoteService.pingMQTTAccountPublisher(context: Context): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting pingMQTTAccountPublisher...")

    val endpoint = UbiServer.current(context).makeServiceUrl("mqtt-user-feeds/subcribe-ping", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL

    ULog("Requesting pingMQTTAccountPublisher..."+endpoint)

    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.GenericResponse(response)
}

fun UbiRemoteService.getAppModulesConfig(context: Context, urlStr: String? = null): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting getAppModulesConfig...")

    // Same endpoint choice as getExtendedModules, falling back to the modules-app-extra path when
    // urlStr is null or empty.
    var endpoint = urlStr?.let{
        if(it.isNotEmpty()) it + "?token_id=" + UbiRemoteService.TOKEN else null
    }?: UbiServer.current(context).makeServiceUrl("configs/modules-app-extra", UbiRemoteService.TOKEN)

    val locale = context.resources.configuration.locales[0]
    endpoint += "&language="+ locale.getUbiLangCode() + "&platform=android"
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL
    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.GenericResponse(response)
}

fun UbiRemoteService.getAppLatestVersion(context: Context): GetAppLatestVersion {
    ULog("Requesting getAppLatestVersion...")

    val endpoint = UbiServer.current(context).makeServiceUrl("melrorio-apps/latest-stable", UbiRemoteService.TOKEN)
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL
    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)
    return GetAppLatestVersion(response)
}

fun UbiRemoteService.getFAQList(context: Context): UbiRemoteServiceResponse.GenericResponse {
    ULog("Requesting getFAQList...")

    // faqListEndpoint is used as a complete URL rather than a path given to makeServiceUrl, so the
    // token starts a new query with "?" and language and platform follow with "&".
    var endpoint = UbiServer.current(context).faqListEndpoint +
            "?token_id="+ UbiRemoteService.TOKEN +
            "&language="+ context.resources.configuration.locales[0].getUbiLangCode() + "&platform=android"
    if(!endpoint.isValidURL()) throw UbiError.InvalidURL
    val url = URL(endpoint)
    val client = url.openConnection() as HttpURLConnection
    client.requestMethod = "GET"
    client.setRequestProperty("Accept", "application/json")
    val response = client.ubiSessionForRequest(client)
    CheckHttpStatusCode(client, url, response)
    return UbiRemoteServiceResponse.GenericResponse(response)
}
