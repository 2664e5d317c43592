/*
 * Sets the animation trigger to true; this code never resets it.
 */
package com.melrorio.android.iotconsole.components.ubi_channels_provider

import androidx.compose.runtime.MutableState

internal fun startAnimation(
    animateTrigger: MutableState<Boolean>
) {
    animateTrigger.value = true
}
