package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.views.pages.login.currentServer

/**
 * Implements the LazyListScope content lambda type, so an instance can be passed straight to a
 * lazy list as its content. dirty is only forwarded to the two trailing items, never used by the
 * server rows.
 */
internal class RegionsPanelContent(
    private val onClick: (UbiServer) -> Unit,
    private val onClickCustomServer: () -> Unit,
    private val dirty: Int,
    private val onClickAutoDetect:()->Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(UbiServer.allServers) { server ->
            val clickModifier = if (server == currentServer)
                // The row equal to currentServer gets the green color at 10% alpha as a highlight;
                // every row stays clickable either way.
                Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.melroRioGreenColor).copy(alpha = 0.1f))
                    .clickable { onClick(server) }
            else
                Modifier
                    .fillMaxWidth()
                    .clickable { onClick(server) }
            Row(
                modifier = clickModifier,
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The label is either plain text or a string resource id
                val s = server.label as? String ?: stringResource(server.label as Int)
                Text(
                    text = s,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 16.dp),
                    color = colorResource(R.color.melroRioPrimaryColor)
                )
            }
        }
        // The custom server and auto-detect entries always come after the server list, in this
        // order.
        lazyColumn.item {
            RegionsPanelCustomServerItem(onClickCustomServer = onClickCustomServer, dirty = dirty)
        }
        lazyColumn.item {
            RegionsPanelAutoDetectItem(onClickAutoDetect = onClickAutoDetect, dirty = dirty)
        }
    }

}
