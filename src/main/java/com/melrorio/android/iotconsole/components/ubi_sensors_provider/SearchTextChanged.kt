package com.melrorio.android.iotconsole.components.ubi_sensors_provider

import androidx.compose.runtime.MutableState

/**
 * Forwards every new search string, empty ones included, to setSearchText.
 */
private class SearchTextChanged(private val searchText: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        setSearchText(searchText, it)
    }
}
