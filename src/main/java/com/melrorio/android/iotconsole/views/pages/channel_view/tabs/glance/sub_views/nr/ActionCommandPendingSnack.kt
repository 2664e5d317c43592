/*
 * Looks up the action-command-pending text in the given context's resources and shows it as a
 * snack through the app-wide dialog event dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views.nr

import android.content.Context

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp

internal suspend fun showActionCommandPending(context: Context) {
    UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.GlanceView_ActionCommandPending))
}
