/*
 * Returns a callback that writes each new search text into the shared state.
 */
package com.melrorio.android.iotconsole.components.ubi_gateways_provider

import androidx.compose.runtime.MutableState

fun searchTextChangeHandler(searchText: MutableState<String>): (String) -> Unit {
    return {
        searchText.value = it
    }
}
