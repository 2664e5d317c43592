/*
 * Suspend effect that copies the text field's current text into the data sheet's pattern, then
 * hands the updated sheet to onSubmit.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 點選進行搜尋的作動
 *
 * onTrailingIconClick Effect
 *
 */
class ApplyFilterSubmitEffect(
    private val onSubmit: (UbiSearchProviderPanelDataSheet) -> Unit,
    private val dataState: MutableState<UbiSearchProviderPanelDataSheet>,
    private val valueUbiTextField: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // filterType is copied from itself, so only the pattern changes.
        dataState.value = dataState.value.copy(
            pattern = valueUbiTextField.value,
            filterType = dataState.value.filterType
        )
        // Runs after the state write, so onSubmit gets the new pattern, not the old one.
        onSubmit(
            dataState.value
        )
    }
}
