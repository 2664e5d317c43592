/*
 * Extension helpers that turn a connection's HTTP status into UbiError exceptions.
 * CheckHttpStatusCode gets the code through GetHttpStatusCode; outside 200–299 it parses the
 * response text it was given, raising ServerError with errorCode and desp, or HttpStatusCodeError
 * when that text isn't JSON.
 */
package com.melrorio.android.iotconsole.services.remote

import com.melrorio.android.iotconsole.services.error.UbiError
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import org.json.JSONException
import org.json.JSONObject

fun UbiRemoteService.GetHttpStatusCode(response: URLConnection): Int
{
    // Any failure, including a connection that is not an HttpURLConnection, becomes
    // HttpStatusCodeNotFound.
    return try
    {
        (response as HttpURLConnection).responseCode
    }
    catch (e: Exception)
    {
        throw UbiError.HttpStatusCodeNotFound
    }
}

fun UbiRemoteService.CheckHttpStatusCode(connection: URLConnection, url: URL, response: String): Unit
{
    val code = GetHttpStatusCode(connection)

    // For example, 404 and 500 enter this branch, while 204 returns normally.
    if (code < 200 || code > 299)
    {
        try
        {
            val body = JSONObject(response)
            val errorCode = body.optString("errorCode", "")
            val desp = body.optString("desp", "")
            throw UbiError.ServerError(url, code, errorCode, desp, body)

        }
        catch (e: JSONException)
        {
            throw UbiError.HttpStatusCodeError(code.toString())
        }
        catch (e: Exception)
        {
            throw e
        }
    }
}
