/*
 * Emits an Error result with UbiError.MediaAndFilesNotAvailable into providerState.result,
 * suspending until emit returns.
 */
package com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker

import com.melrorio.android.iotconsole.services.error.UbiError

suspend fun emitMediaPermissionError(providerState: UbiImageOrPhotoPickerState) {
    providerState.result.emit(
        UbiImageOrPhotoPickerState.Result.Error(
            ubiError = UbiError.MediaAndFilesNotAvailable
        )
    )
}
