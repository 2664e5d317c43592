/*
 * Overwrites the URL state with the given entry, without validating or trimming it.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

import androidx.compose.runtime.MutableState

fun setUrlEntry(
    url: MutableState<String>,
    entry: String
) {
    url.value = entry
}
