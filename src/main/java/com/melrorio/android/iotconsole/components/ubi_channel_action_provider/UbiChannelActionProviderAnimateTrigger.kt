/*
 * Sets the given animation flag to true; nothing here sets it back.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import androidx.compose.runtime.MutableState

suspend fun ubiChannelActionProviderAnimateTrigger(animateTrigger: MutableState<Boolean>) {
    animateTrigger.value = true
}
