/*
 * Sets the passed Boolean state to true; nothing here resets it.
 */
package com.melrorio.android.iotconsole.components.ubi_gateways_provider

import androidx.compose.runtime.MutableState

suspend fun animateTriggerEffect(animateTrigger: MutableState<Boolean>) {
    animateTrigger.value = true
}
