/*
 * Exposes a channel's computedLabel as a stateless function value of type (UbiChannel) ->
 * CharSequence.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedLabel

internal object GatewaysLabel : (UbiChannel) -> CharSequence {
    override fun invoke(channel: UbiChannel) = channel.computedLabel
}
