/*
 * Resets the search state by emptying the text field and the sheet's pattern and resetting any
 * filter type, then passes the new sheet to onReset.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import androidx.compose.runtime.MutableState

internal fun resetSearchProviderFilter(
    onReset: (UbiSearchProviderPanelDataSheet) -> Unit,
    valueUbiTextField: MutableState<String>,
    data: MutableState<UbiSearchProviderPanelDataSheet>,
) {
    valueUbiTextField.value = ""
    data.value = data.value.copy(pattern = "")
    // A null filter type stays null, and only a present one is swapped for its reseted value.
    if (data.value.filterType != null) {
        data.value = data.value.copy(
            filterType = data.value.filterType!!.reseted
        )
    }
    // onReset gets the sheet after both copies, so its pattern is "".
    onReset.invoke(data.value)
}
