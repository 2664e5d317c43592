/*
 * Turns the suspending cancel emission into a plain no-argument callback that launches it in the
 * given scope and returns at once.
 */
package com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EmitCancelLauncher(private val scope: CoroutineScope, private val providerState: UbiImageOrPhotoPickerState) : () -> Unit {

    override fun invoke() {
        scope.launch {
            EmitCancelAction(providerState)()
        }
    }
}
