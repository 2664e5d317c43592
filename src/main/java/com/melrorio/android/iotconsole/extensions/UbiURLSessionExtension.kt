/*
 * Performs blocking HTTP exchanges on a caller-supplied HttpURLConnection and returns either the
 * response text or an image. createUnsafeHttpURLConnection builds a connection from a URL string
 * and, for HTTPS, sets its own socket factory and hostname verifier on that connection alone. The
 * result is then passed to ubiSessionForRequest or ubiSessionForRequestPhoto. Both helpers tag the
 * thread's traffic with the app's uid, apply 10-second timeouts and disconnect on return, so each
 * connection serves one call.
 */
package com.melrorio.android.iotconsole.extensions

import android.content.Context
import android.graphics.BitmapFactory
import android.net.TrafficStats
import com.melrorio.android.iotconsole.services.UbiInjectService
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

fun createUnsafeHttpURLConnection(urlString: String): HttpURLConnection {
    val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf() // Return an empty array instead of null
    })

    val sslContext = SSLContext.getInstance("SSL")
    sslContext.init(null, trustAllCerts, SecureRandom())

    val url = URL(urlString)
    val connection = url.openConnection() as HttpURLConnection
    // Set the custom SSL socket factory on this connection only
    if (connection is HttpsURLConnection) {
        connection.sslSocketFactory = sslContext.socketFactory
        connection.setHostnameVerifier { _, _ -> true } // Allow all hostname verifications
    }
    return connection
}

/**
 * Sends bodyData if given, then reads the whole response as text for any status code. Line breaks
 * are dropped, because readLine strips them and the lines are appended back to back.
 */
fun URLConnection.ubiSessionForRequest(connection:HttpURLConnection, bodyData: ByteArray? = null): String {
    // The tag lets the platform attribute these socket bytes to the app; the finally block clears
    // it so the tag does not carry over to later work on this thread.
    TrafficStats.setThreadStatsTag(android.os.Process.myUid())

    var out: BufferedReader? = null
    val result:String
    try {
    connection.connectTimeout = 10000 // 10 seconds
    connection.readTimeout = 10000    // 10 seconds

    if(bodyData != null){
        // A body can only be written once output is enabled on the connection.
        connection.doOutput = true
        val dataOutputStream = DataOutputStream(connection.outputStream)
        dataOutputStream.write(bodyData)
        dataOutputStream.flush()
        dataOutputStream.close()
    }
    // Reading responseCode sends the request if writing the body has not already done so.
    if(connection.responseCode == 200) {
        out = BufferedReader(InputStreamReader(connection.inputStream))
        val response = StringBuffer()
        var inputLine:String?
        while ((out.readLine().also { inputLine = it }) != null) {
            response.append(inputLine)
        }
        out.close()
        result = response.toString()
    } else {
        // The error stream is preferred; if it is null the input stream is tried, and if that
        // throws an empty stream is used, so the result is an empty string rather than an
        // exception.
        out = BufferedReader(InputStreamReader(connection.errorStream ?: runCatching { connection.inputStream }.getOrElse { "".byteInputStream() }))
        val response = StringBuffer()
        var inputLine:String?
        while ((out.readLine().also { inputLine = it }) != null) {
            response.append(inputLine)
        }
        out.close()
        result = response.toString()
    }
    return result
    } finally {
        // Both branches may already have closed out; closing a BufferedReader again has no effect.
        out?.close()
        TrafficStats.clearThreadStatsTag()
        connection.disconnect()
    }
}


/**
 * Returns a Bitmap decoded from the body, or a cached File for GIFs. It returns null when the
 * status is not 200 or decoding fails.
 */
fun URLConnection.ubiSessionForRequestPhoto(connection:HttpURLConnection,isGIF:Boolean = false, url:String = ""): Any? {
    TrafficStats.setThreadStatsTag(android.os.Process.myUid())

    var photo: Any? = null

    connection.connectTimeout = 10000 // 10 seconds
    connection.readTimeout = 10000    // 10 seconds


    if(connection.responseCode == 200) {



        if(isGIF) {

            val gifURL = URL(url)
            // The GIF bytes come from a second request to url, so the connection's own body is
            // never read.
            var inputStream = gifURL.openStream()

            // Save GIF to cache directory
            val appContext = UbiInjectService.dict[Pair("applicationContext", Context::class)] as Context
            val cacheDir = appContext.cacheDir
            // The file is named by url's hash code, so downloading the same url again overwrites
            // the same cache file.
            val gifFile = File(cacheDir, url.hashCode().toString())

            try {
                inputStream.use { input ->
                    FileOutputStream(gifFile).use { outputStream ->
                        input.copyTo(outputStream)
                        // photo is set only once the copy completes, so a failed copy leaves the
                        // result null.
                        photo = gifFile
                    }
                }
            } catch (e: Exception) {
                // Failures are ignored; the result stays as it was
            }
        } else {

            val input = connection.inputStream
            photo = BitmapFactory.decodeStream(input)
            input.close()
        }
    }
    TrafficStats.clearThreadStatsTag()
    connection.disconnect()
    return photo
}
