/*
 * Drives UbiRemoteService.singleton.CheckHttpStatusCode with a fake HttpURLConnection that only
 * reports a status code. It checks which UbiError is thrown for a given body and how
 * pureErrorDescription renders that error against the app's strings. A status of 204 passes
 * without throwing. A body that parses as an error object becomes a ServerError carrying the URL,
 * status, code and text; any other body becomes an HttpStatusCodeError.
 */
package com.melrorio.android.iotconsole.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.error.pureErrorDescription
import com.melrorio.android.iotconsole.services.remote.CheckHttpStatusCode
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerErrorDecodingTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val url = URL("http://127.0.0.1/channels/2001")

    /**
     * The fake overrides only the abstract members and getResponseCode, so nothing touches the
     * network and connect and disconnect do nothing.
     */
    private fun answered(status: Int) = object : HttpURLConnection(url) {
        override fun getResponseCode() = status
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
    }

    /**
     * errorFor turns the expected throw into a return value. If the call returns normally, the
     * test fails.
     */
    private fun errorFor(status: Int, body: String): UbiError {
        try {
            UbiRemoteService.singleton.CheckHttpStatusCode(answered(status), url, body)
        } catch (e: UbiError) {
            return e
        }
        fail("status $status passed")
        // fail always throws, so this line is never reached; it only gives the function an ending
        // that compiles without a UbiError to return.
        throw IllegalStateException()
    }

    /**
     * shownFor always uses status 400, so the rendering tests vary only the body.
     */
    private fun shownFor(body: String) = errorFor(400, body).pureErrorDescription(context)

    @Test
    fun errorBodiesBecomeServerErrorsAndOthersStatusErrors() {
        UbiRemoteService.singleton.CheckHttpStatusCode(answered(204), url, "")

        val error = errorFor(403, "{\"errorCode\":\"permission_denied\",\"desp\":\"not yours\"}") as UbiError.ServerError
        assertEquals(url, error.url)
        assertEquals(403, error.statusCode)
        assertEquals("permission_denied", error.errorCode)
        assertEquals("not yours", error.desp)

        // A non-JSON body keeps only the status, carried as the string "502".
        assertEquals(UbiError.HttpStatusCodeError("502"), errorFor(502, "<html>Bad gateway</html>"))
    }

    @Test
    fun knownCodesShowTheirTextAndOthersShowCodeAndDescription() {
        // wrong_password and invalid_channel_id map to fixed texts, and their desp is not shown.
        assertEquals(context.getString(R.string.Error_8003), shownFor("{\"errorCode\":\"wrong_password\",\"desp\":\"x\"}"))
        assertEquals(context.getString(R.string.Error_8004), shownFor("{\"errorCode\":\"invalid_channel_id\",\"desp\":\"x\"}"))
        // An unknown code fills Error_8998 with "code, desp", here "quota_exceeded, too many
        // feeds".
        assertEquals(
            context.getString(R.string.Error_8998, "quota_exceeded, too many feeds"),
            shownFor("{\"errorCode\":\"quota_exceeded\",\"desp\":\"too many feeds\"}")
        )
        // For request_too_fast, a desp of "HTTP 429" appends "(N)". Any other desp, such as "slow
        // down", appends "(P)".
        assertEquals(
            "${context.getString(R.string.Error_8002)} (N)",
            shownFor("{\"errorCode\":\"request_too_fast\",\"desp\":\"HTTP 429\"}")
        )
        assertEquals(
            "${context.getString(R.string.Error_8002)} (P)",
            shownFor("{\"errorCode\":\"request_too_fast\",\"desp\":\"slow down\"}")
        )
    }

    @Test
    fun attachedDeviceNamesItsOwnerByTheirLiveContact() {
        // The owner is named by email only when email_status is "live", by username when it is
        // "pending", and as "N/A" when the body has no owner object.
        assertEquals(
            context.getString(R.string.Error_8009, "owner@example.com"),
            shownFor("{\"errorCode\":\"device_attached_by_other_user\",\"desp\":\"x\",\"owner\":{\"username\":\"owner\",\"email\":\"owner@example.com\",\"email_status\":\"live\"}}")
        )
        assertEquals(
            context.getString(R.string.Error_8009, "owner"),
            shownFor("{\"errorCode\":\"device_attached_by_other_user\",\"desp\":\"x\",\"owner\":{\"username\":\"owner\",\"email\":\"owner@example.com\",\"email_status\":\"pending\"}}")
        )
        assertEquals(
            context.getString(R.string.Error_8009, "N/A"),
            shownFor("{\"errorCode\":\"device_attached_by_other_user\",\"desp\":\"x\"}")
        )
    }
}
