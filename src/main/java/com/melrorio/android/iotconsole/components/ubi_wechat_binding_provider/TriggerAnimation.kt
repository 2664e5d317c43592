/*
 * Starts the animation by setting the shared trigger flag to true; nothing in it actually
 * suspends.
 */
package com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.triggerAnimation(animateTrigger: MutableState<Boolean>) {
    animateTrigger.value = true
}
