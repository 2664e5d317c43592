/*
 * Setter callback that writes each new text into shared Compose state, so composables that read it
 * recompose.
 */
package com.melrorio.android.iotconsole.components.ubi_accounts_provider

import androidx.compose.runtime.MutableState

internal class SearchTextSetter(
    private val searchText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        searchText.value = text
    }
}
