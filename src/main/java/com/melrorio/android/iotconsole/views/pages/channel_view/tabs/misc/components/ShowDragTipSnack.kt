/*
 * Shows the drag tip string resource as a snack through the app-wide dialog event dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc.components

import android.content.Context

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp

suspend fun showDragTipSnack(
    context: Context,
) {
    UbiApp.singleton.dialogEventDispatcher.showSnack(
        context.getString(R.string.Field_Sensor_Operation_Drag_Tips)
    )
}
