/*
 * Shows a two-line snack for a trigger log, with its trigger ID first and its computed condition
 * below.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.log.UbiChannelTriggerLog

suspend fun showTriggerSnack(log: UbiChannelTriggerLog) {
    UbiApp.singleton.dialogEventDispatcher.showSnack(
        "ID: ${log.triggerId}\n${log.computedTriggerCondition}"
    )
}
