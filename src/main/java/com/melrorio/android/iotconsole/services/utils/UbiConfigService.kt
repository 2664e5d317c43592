package com.melrorio.android.iotconsole.services.utils

import android.content.Context
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.selects.select

/**
 * Service used to determine which server to use when connecting to the back end.
 *
 * ## How to Use
 *
 * 1. Call determineServer.
 * 2. determineServer will ping all endpoints of different servers.
 * 3. The first endpoint to respond returns. Note: It is possible that no endpoint responds.
 * 4. Depending on the response, the China or the United Kingdom server is returned.
 */
class UbiConfigService {

    companion object {
        private var instance: UbiConfigService? = null

        /**
         * Shared instance used as singleton.
         */
        fun getInstance(): UbiConfigService {
            if (instance == null) {
                instance = UbiConfigService()
            }
            // The instance is created on the first call and the same one is returned afterwards.
            return instance as UbiConfigService
        }
    }

    /**
     * Determines the server in the async environment.
     */
    suspend fun determineServer(context: Context): UbiServer {
        ULog("Determining server...")
        delay(500)

        // Any failure, including a timeout or no ping result, falls back to the United Kingdom
        // server.
        return try {
            // Run race detection asynchronously.
            val region = withContext(Dispatchers.IO) {
                racePing(context)
            }
            // If region contains "China" or "china", return China.
            if (region.contains("China", ignoreCase = true)) {
                UbiServer.china
            } else {
                // Otherwise return United Kingdom.
                UbiServer.unitedKingdom
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UbiServer.unitedKingdom
        }
    }

    /**
     * Pings all servers, waits for the first one to respond.
     * Will throw a CannotDetermineServer error when the first ping to finish returns no result,
     * and an AsyncTimeout error when no ping finishes within 10 seconds.
     */
    private suspend fun racePing(context: Context): String = coroutineScope {
        // Create an array of deferred pings.
        val pingTasks: List<Deferred<String?>> = UbiServer.uniqueEndpointServers.map { server ->
            async {
                // A failing ping waits to be cancelled instead of throwing, so it neither cancels
                // the other pings in this scope nor ends the race below.
                try {
                    server.ping(context)
                } catch (e: Exception) {
                    awaitCancellation()
                }
            }
        }

        // Create a timeout async call that throws after 10 seconds.
        val timeoutTask = async {
            delay(10000) // 10 seconds timeout
            throw UbiError.AsyncTimeout
        }

        // Only the first clause to complete counts: the first ping that answers, or the
        // timeout.
        val result = select<String?> {
            // Wait for the first ping to finish.
            pingTasks.forEach { task ->
                task.onAwait { result ->
                    result
                }
            }
            // Reached only if no ping finishes within 10 seconds. The timeout task itself fails
            // with AsyncTimeout.
            timeoutTask.onAwait {
                throw UbiError.AsyncTimeout
            }
        } ?: run {
            ULog("No server responded, all ping tasks failed.")
            throw UbiError.CannotDetermineServer
        }

        // Cancel the timeout task and the pings still running once we get a result.
        timeoutTask.cancel()
        pingTasks.forEach { it.cancel() }
        result
    }
}
