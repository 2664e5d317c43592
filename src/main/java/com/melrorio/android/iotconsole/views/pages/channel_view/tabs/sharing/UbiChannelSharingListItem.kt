/*
 * Adds one item, a blank 100 dp square spacer, to whichever lazy list this LazyListScope extension
 * lambda is invoked on.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.sharing

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Encapsulate the list item
 */
val UbiChannelSharingListItem: LazyListScope.() -> Unit = {
    item {
        Spacer(modifier = Modifier
            .size(100.dp))
    }
}
