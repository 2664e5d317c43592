/*
 * Shows a snack message naming a rule action type, through the app-wide dialog event dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components

import android.content.Context
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionType

suspend fun showActionSnack(context: Context, actionType: UbiChannelRuleActionType) {
    // The action's label is a string resource id, turned into text by the context.
    UbiApp.singleton.dialogEventDispatcher.showSnack(
        context.getString(actionType.label)
    )
}
