/*
 * Used as the result of a DisposableEffect, it clears the shared edit-page state when the effect
 * leaves composition or restarts. That lets the next use of the same state holders start fresh.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit.form.UbiVirtualFieldDataForm

internal class UbiChannelVirtualFieldPageDisposeEffect(
    private val reloadCounter: MutableState<Int>,
    private val dataForm: MutableState<UbiVirtualFieldDataForm>,
    private val value1: MutableState<String>,
    private val value2: MutableState<String>,
) : DisposableEffectResult {

    /**
     * Sets the counter to 0, the form to its empty instance and both text values to empty strings.
     */
    override fun dispose() {
        reloadCounter.value = 0
        dataForm.value = UbiVirtualFieldDataForm.empty
        value1.value = ""
        value2.value = ""
    }
}
