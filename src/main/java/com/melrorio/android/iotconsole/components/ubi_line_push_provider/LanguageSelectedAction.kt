/*
 * Stores a picked language row and copies its language into the shared provider data.
 */
package com.melrorio.android.iotconsole.components.ubi_line_push_provider

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption

internal class LanguageSelectedAction(
    private val selectedChannelRow: MutableState<LanguageRow>,
    private val data: MutableState<UbiLinePushProviderData>
) : (UbiPickerOption) -> Unit {
    override fun invoke(p1: UbiPickerOption) {
        selectedChannelRow.value = p1 as LanguageRow
        // If fromValue yields null for the row's language, Language.EN is used instead.
        data.value.language = Language.fromValue(selectedChannelRow.value.language) ?: Language.EN
    }
}
