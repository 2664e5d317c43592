/*
 * Sends OkHttp requests through one shared client and turns each reply into a UbiRemoteResponse
 * from a suspending call. proceedRequest wraps proceedRequestNoRetry in a retry loop. The inner
 * function runs the blocking call on the caller's thread inside suspendCancellableCoroutine, and
 * it cancels the OkHttp call if the coroutine is cancelled.
 */
package com.melrorio.android.iotconsole.services.remote.api.base

import com.melrorio.android.iotconsole.services.remote.UbiRemoteAuthInterceptor
import com.melrorio.android.iotconsole.services.remote.UbiRemoteLoggingInterceptor
import com.melrorio.android.iotconsole.services.remote.UbiRemoteResponse
import com.melrorio.android.iotconsole.services.remote.UbiRemoteSanitizeInterceptor
import com.melrorio.android.iotconsole.services.remote.UbiRemoteThreadTaggingInterceptor

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.OkHttpClient
import okhttp3.Request

open class UbiBaseApi {

    companion object {
        /**
         * Ten seconds, written in milliseconds to match the TimeUnit.MILLISECONDS passed to
         * connectTimeout.
         */
        private const val HttpConnectTimeout = 10 * 1_000L
        /**
         * One client is shared by every subclass. Its interceptors run in the order they are
         * added, so thread tagging and sanitizing see the request before auth and logging do.
         */
        internal val client = OkHttpClient.Builder()
            .addInterceptor(UbiRemoteThreadTaggingInterceptor())
            .addInterceptor(UbiRemoteSanitizeInterceptor())
            .addInterceptor(UbiRemoteAuthInterceptor())
            .addInterceptor(UbiRemoteLoggingInterceptor())
            .connectTimeout(HttpConnectTimeout, TimeUnit.MILLISECONDS)
            .build()

        /**
         * Makes up to 3 attempts and waits 1 s after each IOException. Any other exception ends
         * the loop at once. Cancellation is rethrown as is; otherwise callers get a plain Exception
         * carrying only the last error's message.
         */
        internal suspend fun proceedRequest(req: Request): UbiRemoteResponse {
            var lastError: Exception? = null

            // Three IOExceptions in a row give a 1 s delay after each one, the third included, so
            // the caller waits about 3 s before the final throw.
            for (n in 1..3) {
                try {
                    return proceedRequestNoRetry(req)
                } catch (e: Exception) {
                    // Keeps coroutine cancellation from being retried or rewrapped as a plain
                    // Exception.
                    if (e is CancellationException) throw e
                    lastError = e

                    if (e is IOException) {
                        delay(1000)
                    } else {
                        // For other errors, no retry
                        break
                    }
                }
            }

            // lastError is always set here, because the loop only ends without returning after a
            // catch.
            throw Exception(lastError!!.message ?: "")
        }

        private suspend fun proceedRequestNoRetry(req: Request): UbiRemoteResponse =
            suspendCancellableCoroutine { continuation ->
                val call = client.newCall(req)
                // Cancelling aborts the call, which makes execute throw. A resume on an already
                // cancelled continuation is ignored.
                continuation.invokeOnCancellation {
                    call.cancel()
                }

                try {
                    val response = call.execute()
                    // use closes the response once UbiRemoteResponse is built, so that constructor
                    // must read everything it needs from the body before then.
                    val result = response.use { UbiRemoteResponse(it) }
                    continuation.resume(result)
                } catch (e: Exception) {
                    e.printStackTrace()
                    continuation.resumeWithException(e)
                }
            }
    }
}
