/*
 * Holds one picker option that pairs a language code with the key, label and icon that the picker
 * interface requires.
 */
package com.melrorio.android.iotconsole.components.ubi_line_push_provider

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption
import java.util.UUID

data class LanguageRow(
    val language: String,
    override var key: String,
    override var label: String,
    override var icon: Int,
) : UbiPickerOption {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it, and every instance, copies
     * included, gets a new random id.
     */
    val id = UUID.randomUUID()
    companion object {
        fun empty(context: Context): LanguageRow = LanguageRow(
            language = "en",
            key = "en",
            label = context.getString(R.string.UbiChannelActionProviderPannel_NoChannels),
            icon = 0
        )
    }
}
