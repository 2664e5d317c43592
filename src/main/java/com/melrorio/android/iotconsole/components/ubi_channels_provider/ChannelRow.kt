/*
 * Wraps one UbiChannel in a mutable holder for a list row.
 */
package com.melrorio.android.iotconsole.components.ubi_channels_provider

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

data class ChannelRow(var channel: UbiChannel)
