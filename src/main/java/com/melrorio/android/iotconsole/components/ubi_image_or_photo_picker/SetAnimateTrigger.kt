/*
 * Sets the shared animation trigger to true; this class only sets it and never clears it.
 */
package com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker

import androidx.compose.runtime.MutableState

internal class SetAnimateTrigger(private val animateTrigger: MutableState<Boolean>) {

    suspend operator fun invoke() {
        animateTrigger.value = true
    }
}
