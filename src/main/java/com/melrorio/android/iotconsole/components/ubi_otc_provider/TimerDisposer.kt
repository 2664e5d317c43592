/*
 * Serves as the cleanup result of a disposable effect: on dispose it zeroes the countdown and
 * cancels the timer job.
 */
package com.melrorio.android.iotconsole.components.ubi_otc_provider

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 *
 * Description: Timer cleanup
 */

interface TimerDisposer : DisposableEffectResult

class TimerDisposerImpl(
    private val timerJob: Job,
    private val remainingTimeState: MutableState<Int>
) : TimerDisposer {
    override fun dispose() {
        // Setting 0 drops the seconds suffix from the send-code label at once.
        remainingTimeState.value = 0
        timerJob.cancel()
    }
}
