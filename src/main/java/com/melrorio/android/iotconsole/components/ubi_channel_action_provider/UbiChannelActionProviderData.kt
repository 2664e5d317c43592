/*
 * Mutable selection state holding the chosen channel id and the chosen command.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import com.melrorio.android.iotconsole.entities.local.UbiActionCommand

data class UbiChannelActionProviderData (
    var selectedChannelId: String,
    var selectedCommand: UbiActionCommand,
)
