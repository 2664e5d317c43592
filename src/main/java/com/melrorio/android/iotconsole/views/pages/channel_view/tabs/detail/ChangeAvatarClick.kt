/*
 * Wraps the avatar-change action as a suspend call, with the context, channel and picker state
 * fixed when the object is built.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker.UbiImageOrPhotoPickerState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

internal class ChangeAvatarClick(
    private val context: Context,
    private val channel: UbiChannel,
    private val state: UbiImageOrPhotoPickerState,
) {
    /**
     * The call suspends for as long as onClickChangeAvatar does, so the caller must already be in
     * a coroutine.
     */
    suspend operator fun invoke() {
        onClickChangeAvatar(context, channel, state)
    }
}
