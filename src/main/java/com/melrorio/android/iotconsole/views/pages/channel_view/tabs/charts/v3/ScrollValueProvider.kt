/*
 * Returns a lambda that reads the scroll position lazily, at each call.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import androidx.compose.foundation.ScrollState

fun scrollValueProvider(scrollState: ScrollState): () -> Int {
    return {
        scrollState.value
    }
}
