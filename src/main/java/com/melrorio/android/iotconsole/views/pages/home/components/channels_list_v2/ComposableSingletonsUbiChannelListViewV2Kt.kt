package com.melrorio.android.iotconsole.views.pages.home.components.channels_list_v2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView

/**
 * A single object, so every use of lambda1 shares one empty-data item lambda.
 */
internal object ComposableSingletonsUbiChannelListViewV2Kt {
    // Shown as a list item when there is no data
    internal val lambda1: @Composable LazyItemScope.() -> Unit = {
        UbiEmptyDataView()
    }
}
