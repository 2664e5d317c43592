package com.melrorio.android.iotconsole.extensions

import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Runs block with a time limit of timeMillis. Running out of time throws UbiError.AsyncTimeout, so
 * callers can tell a timeout from a cancellation; any other failure of block passes through.
 */
suspend fun <T> withTimeout(timeMillis: Long, block: suspend CoroutineScope.() -> T): T {
    return try {
        kotlinx.coroutines.withTimeout(timeMillis, block)
    } catch (e: TimeoutCancellationException) {
        throw UbiError.AsyncTimeout
    }
}
