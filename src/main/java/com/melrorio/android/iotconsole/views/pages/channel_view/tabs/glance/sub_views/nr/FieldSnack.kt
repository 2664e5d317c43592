package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views.nr

import com.melrorio.android.iotconsole.UbiApp

/** Shows a field's snack text through the app-wide dialog event dispatcher. */
internal suspend fun showFieldSnack(text: String) {
    // The text is passed unchanged, with no resource lookup, unlike showActionCommandPending.
    UbiApp.singleton.dialogEventDispatcher.showSnack(text)
}
