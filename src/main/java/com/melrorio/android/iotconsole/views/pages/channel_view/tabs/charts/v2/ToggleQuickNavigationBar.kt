/*
 * Flips the quick navigation bar visibility flag, so true becomes false and false becomes true.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2

import androidx.compose.runtime.MutableState

fun toggleQuickNavigationBarVisible(
    quickNavigationBarVisible: MutableState<Boolean>
) {
    quickNavigationBarVisible.value = !quickNavigationBarVisible.value
}
