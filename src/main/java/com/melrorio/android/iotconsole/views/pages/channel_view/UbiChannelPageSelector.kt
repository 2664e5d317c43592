/*
 * Changes the selected page on request, but only to a page that the channel offers.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

class UbiChannelPageSelector(
    private val context: Context,
    private val channel: UbiChannel,
    private val selectedPage: MutableState<Page>,
) : (Page) -> Unit {
    override fun invoke(p1: Page) {
        // Page.ofChannel is computed again on each call. A page outside that set is dropped, and
        // the current selection stays.
        if (Page.ofChannel(context, channel).contains(p1)) {
            selectedPage.value = p1
        }
    }
}
