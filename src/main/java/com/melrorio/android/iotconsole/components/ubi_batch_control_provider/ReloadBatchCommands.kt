/*
 * Puts initCommands into the shared command list, raises the animation flag and advances
 * reloadCounter.
 */
package com.melrorio.android.iotconsole.components.ubi_batch_control_provider

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.entities.local.UbiTaskCommand

suspend fun reloadBatchCommands(
    animateTrigger: MutableState<Boolean>,
    initCommands: List<UbiTaskCommand>
) {
    animateTrigger.value = true
    commands.value = initCommands
    // An increment, so every call gives a new counter value, even when initCommands has not
    // changed.
    reloadCounter.value += 1
}
