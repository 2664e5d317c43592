/*
 * Returns a text-change callback that writes each new string into value2.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import androidx.compose.runtime.MutableState

fun value2Listener(value2: MutableState<String>) = { value: String ->
    value2.value = value
}
