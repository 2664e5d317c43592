/*
 * Wraps one UbiChannel as a row value, with equality decided by that channel.
 */
package com.melrorio.android.iotconsole.components.ubi_gateways_provider

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

data class ChannelRow(
    val channel: UbiChannel
)
