package com.melrorio.android.iotconsole.views.pages.login

import androidx.compose.foundation.lazy.LazyListScope
import com.melrorio.android.iotconsole.entities.UbiServer

/**
 * Content of the regions list: one item per server, then the custom server
 * item and the auto-detection item.
 */
internal fun LazyListScope.regionsLazyColumnContent(
    onClick: (UbiServer) -> Unit,
    onClickCustomServer: () -> Unit,
    onClickAutoDetect: () -> Unit
) {
    val allServers = UbiServer.allServers
    // With key = null, items are keyed by position, so per-item state follows the index rather
    // than the server.
    items(
        count = allServers.size,
        key = null,
        contentType = IndexedContentType(NullItemContentType, allServers)
    ) { index ->
        ServerItemContent(server = allServers[index], onClick = onClick)
    }
    // These two items come after every server, so auto-detection is always the last entry.
    item {
        CustomServerItem(onClickCustomServer)
    }
    item {
        RegionsPanelAutoDetectItem(onClickAutoDetect)
    }
}
