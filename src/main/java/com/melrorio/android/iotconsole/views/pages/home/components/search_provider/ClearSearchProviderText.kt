/*
 * Clears the search text field by writing an empty string into its Compose state.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import androidx.compose.runtime.MutableState

internal fun clearSearchProviderText(valueUbiTextField: MutableState<String>) {
    valueUbiTextField.value = ""
}
