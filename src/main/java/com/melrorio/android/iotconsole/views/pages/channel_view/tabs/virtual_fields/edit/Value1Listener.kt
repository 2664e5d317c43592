/*
 * Returns a text-change callback that writes each new string into value1.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import androidx.compose.runtime.MutableState

fun value1Listener(value1: MutableState<String>) = { value: String ->
    value1.value = value
}
