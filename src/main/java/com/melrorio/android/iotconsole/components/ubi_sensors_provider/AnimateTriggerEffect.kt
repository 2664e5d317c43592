/*
 * Switches a shared boolean state on, for callers running in a coroutine scope.
 */
package com.melrorio.android.iotconsole.components.ubi_sensors_provider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.animateTriggerEffect(
    animateTrigger: MutableState<Boolean>,
) =
    animateTrigger.let { it.value = true }
