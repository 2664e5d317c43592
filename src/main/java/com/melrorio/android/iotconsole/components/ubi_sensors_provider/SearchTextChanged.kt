package com.melrorio.android.iotconsole.components.ubi_sensors_provider

import androidx.compose.runtime.MutableState

/**
 * Stores every new search string, empty ones included, in searchText.
 */
private class SearchTextChanged(private val searchText: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        searchText.value = it
    }
}
