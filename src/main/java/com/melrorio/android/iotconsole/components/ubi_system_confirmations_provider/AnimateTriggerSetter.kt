package com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider

import androidx.compose.runtime.MutableState

/**
 * [setAnimateTrigger] 设置动画触发器的值为 true.
 * @param animateTrigger 动画触发器，用于决定是否触发动画
 */
internal fun setAnimateTrigger(animateTrigger: MutableState<Boolean>) {
    // Only ever sets true; nothing here resets the trigger to false.
    animateTrigger.value = true
}
