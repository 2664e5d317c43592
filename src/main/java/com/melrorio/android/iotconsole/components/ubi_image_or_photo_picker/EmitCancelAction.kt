/*
 * Sends Result.Cancel through the picker state's result stream; invoke suspends for as long as
 * emit does.
 */
package com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker

internal class EmitCancelAction(private val providerState: UbiImageOrPhotoPickerState) {

    suspend operator fun invoke() {
        providerState.result.emit(
            value = UbiImageOrPhotoPickerState.Result.Cancel
        )
    }
}
