/*
 * Binds the bitmap into a no-argument callback that hands it to onClickSave with onSubmit.
 */
package com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider

import android.graphics.Bitmap

internal fun qrSaveAction(
    qrcodeImage: Bitmap,
    onSubmit: (Bitmap) -> Unit,
): () -> Unit = {
    onClickSave(onSubmit, qrcodeImage)
}
