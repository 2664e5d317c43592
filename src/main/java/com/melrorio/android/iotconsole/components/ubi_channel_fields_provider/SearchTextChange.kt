/*
 * Text-change callback that stores each new string in the shared search state, replacing any
 * earlier value.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

import androidx.compose.runtime.MutableState

internal class SearchTextChange(
    private val searchText: MutableState<String?>,
) : (String) -> Unit {

    override fun invoke(it: String) {
        searchText.value = it
    }

}
