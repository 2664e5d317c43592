/*
 * Exposes the avatar change flow as a suspend function that passes the context, picker state and
 * account state unchanged to onClickChangeAvatar.
 */
package com.melrorio.android.iotconsole.views.pages.account

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker.UbiImageOrPhotoPickerState
import com.melrorio.android.iotconsole.entities.account.UbiAccount

/**
 * Runs the avatar change flow launched from the avatar box.
 */
internal suspend fun changeAvatarAction(
    context: Context,
    imageOrPhotoPickerState: State<UbiImageOrPhotoPickerState>,
    account: MutableState<UbiAccount>
) {
    // Callers must run this from a coroutine, and the account is passed as MutableState so the
    // callee can update it in place.
    onClickChangeAvatar(context, imageOrPhotoPickerState, account)
}
