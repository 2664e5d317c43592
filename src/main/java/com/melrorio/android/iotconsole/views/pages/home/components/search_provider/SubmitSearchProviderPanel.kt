/*
 * Hands the current data sheet to onSubmit as it is, without reading the text field.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import androidx.compose.runtime.MutableState

internal fun submitSearchProviderPanel(
    onSubmit: (UbiSearchProviderPanelDataSheet) -> Unit,
    data: MutableState<UbiSearchProviderPanelDataSheet>,
) {
    onSubmit.invoke(data.value)
}
