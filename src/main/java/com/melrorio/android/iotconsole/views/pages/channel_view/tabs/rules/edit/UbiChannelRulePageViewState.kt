/*
 * Pairs the requested channel id, rule id and rule type with the channel and rule objects, either
 * of which may be null.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule

data class UbiChannelRulePageViewState(
    val expectChannelId: String,
    val expectRuleId: String,
    val expectRuleType: String,
    val channel: UbiChannel?,
    val rule: UbiChannelRule?,
)
