/*
 * Returns a callback that writes each new search text into the shared state.
 */
package com.melrorio.android.iotconsole.components.ubi_channels_provider

import androidx.compose.runtime.MutableState

internal fun searchTextChanged(searchText: MutableState<String>): (String) -> Unit = { newText ->
    searchText.value = newText
}
