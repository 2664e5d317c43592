package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Content of the lazy column: a single item
 *
 */
internal object VirtualFieldsLazyColumnContent: (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // All content goes into one lazy item, so the column only ever holds a single entry.
        lazyColumn.item{
            ComposableSingletonsUbiChannelVirtualFieldsView.lambda_1(this)
        }
    }
}
