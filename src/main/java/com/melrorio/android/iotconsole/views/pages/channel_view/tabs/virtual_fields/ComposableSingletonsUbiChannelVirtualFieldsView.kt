/*
 * Holds one composable lambda that shows UbiEmptyDataView, stored in an object so every caller
 * shares one instance.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView

object ComposableSingletonsUbiChannelVirtualFieldsView {
    /**
     * Its LazyItemScope receiver means it can only run as a lazy list item's content.
     */
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        UbiEmptyDataView()
    }
}
