/*
 * Returns a callback that flips the quick navigation bar visibility state on every call.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import androidx.compose.runtime.MutableState

fun quickNavigationBarToggle(quickNavigationBarVisible: MutableState<Boolean>): () -> Unit {
    return {
        quickNavigationBarVisible.value = !(quickNavigationBarVisible.value)
    }
}
