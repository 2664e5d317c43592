/*
 * Copies the text field's value into the sheet's pattern, keeps its filter type, and submits the
 * updated sheet to onSubmit.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import androidx.compose.runtime.MutableState

internal fun submitSearchProviderText(
    onSubmit: (UbiSearchProviderPanelDataSheet) -> Unit,
    data: MutableState<UbiSearchProviderPanelDataSheet>,
    valueUbiTextField: MutableState<String>,
) {
    data.value = data.value.copy(
        pattern = valueUbiTextField.value,
        filterType = data.value.filterType,
    )
    onSubmit.invoke(data.value)
}
