/*
 * Stores each received search query in the shared Compose state, replacing the previous text.
 */
package com.melrorio.android.iotconsole.components.ubi_timezones_provider

import androidx.compose.runtime.MutableState

internal class SearchTextChangeHandler(
    private val searchText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(query: String) {
        searchText.value = query
    }
}
