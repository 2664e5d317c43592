/*
 * Decrements a shared integer state once per second while the calling coroutine is active, so
 * cancelling that coroutine is the only way to stop it.
 */
package com.melrorio.android.iotconsole.components.ubi_otc_provider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 *
 * Description: Timer cycle
 */
interface CountdownLoop {
    suspend operator fun CoroutineScope.invoke()
}

class CountdownLoopImpl constructor(private val remainingTimeState: MutableState<Int>) :
    CountdownLoop {
    override suspend fun CoroutineScope.invoke() {
        while (isActive) {
            // One tick per second
            delay(1000L)
            // At zero or below the value is pinned to 0, so 3 reads 2, 1, 0, 0 on later ticks.
            if (remainingTimeState.value > 0) {
                remainingTimeState.value = remainingTimeState.value - 1
            } else {
                remainingTimeState.value = 0
            }
        }
    }
}
