/*
 * Switches a shared Compose boolean state on and never sets it back to false.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider

import androidx.compose.runtime.MutableState

private suspend fun setAnimateTrigger(animateTrigger: MutableState<Boolean>){
    animateTrigger.value = true
}
