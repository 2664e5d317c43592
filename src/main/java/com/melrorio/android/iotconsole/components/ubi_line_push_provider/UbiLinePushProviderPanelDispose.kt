/*
 * Runs as the cleanup result of a DisposableEffect. It clears the held states and also the shared
 * reloadCounter, _languageRows and _errorMessage, so the next panel starts empty.
 */
package com.melrorio.android.iotconsole.components.ubi_line_push_provider

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Resets the panel's shared state when it leaves the composition.
internal class UbiLinePushProviderPanelDispose(
    private val data: MutableState<UbiLinePushProviderData>,
    private val selectedChannelRow: MutableState<LanguageRow>,
    private val context: Context,
    private val templateDelegate: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        reloadCounter.value = 0
        // The fresh values come from UbiLinePushProviderData.init() and from LanguageRow.empty,
        // which needs the held context.
        data.value = UbiLinePushProviderData.init()
        selectedChannelRow.value = LanguageRow.empty(context)
        _languageRows.value = emptyList()
        _errorMessage.value = ""
        templateDelegate.value = ""
    }
}
