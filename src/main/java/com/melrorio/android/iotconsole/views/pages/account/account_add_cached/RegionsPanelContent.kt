/*
 * Shows a server picker as a dialog panel anchored to the bottom of the screen, with a titled
 * divider and a dismiss action above a rounded box that holds a lazy list. RegionsPanelContent
 * builds that frame and passes a RegionsPanelList as the list's content. The list emits one
 * clickable row per entry of UbiServer.allServers, then a custom-server row and an auto-detect
 * row. The caller keeps the selection state and passes the selected server back in so its row can
 * be highlighted; the callbacks are forwarded unchanged.
 */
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
import android.view.Gravity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * Implements the LazyListScope content lambda type, so an instance can be passed straight to a
 * lazy list as its content. The row of the selected server is highlighted.
 */
internal class RegionsPanelList(
    private val server: UbiServer?,
    private val onClick: (UbiServer) -> Unit,
    private val onClickCustomServer: () -> Unit,
    private val onClickAutoDetect:()->Unit
) : (LazyListScope) -> Unit {
    /**
     * LazyColumn calls this with its scope, and the rows come out in a fixed order: every listed
     * server first, then the two extra items.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(UbiServer.allServers) { server ->
            val clickModifier = if (server == this@RegionsPanelList.server)
                // The row equal to the selected server gets the green color at 10% alpha as a highlight;
                // every row stays clickable either way.
                Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.melroRioGreenColor).copy(alpha = 0.1f))
                    .clickable { onClick(server) }
            else
                Modifier
                    .fillMaxWidth()
                    .clickable { onClick(server) }
            // The label is centered horizontally in the full-width row, so the whole row width
            // responds to clicks.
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
        // Unlike the auto-detect row, the custom-server row also receives the selected server.
        lazyColumn.item {
            RegionsPanelCustomServerItem(server = server, onClickCustomServer = onClickCustomServer)
        }
        lazyColumn.item {
            RegionsPanelAutoDetectItem(onClickAutoDetect = onClickAutoDetect)
        }
    }

}

/**
 * Must be composed inside a Dialog, because the view's parent is cast to DialogWindowProvider to
 * reach the window, and any other parent makes that cast throw.
 */
@Composable
internal fun RegionsPanelContent(
    onDismissRequest: () -> Unit,
    server: UbiServer?,
    onClick: (UbiServer) -> Unit,
    onClickCustomServer: () -> Unit,
    onClickAutoDetect: () -> Unit
) {
    // Anchor the hosting dialog window to the bottom of the screen
    val view = LocalView.current
    (view.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)

    // The height is fixed at 56dp per slot, one slot for each server plus three more; with 5
    // servers that gives (5 + 3) * 56 = 448dp. Only the top corners are rounded, which suits a
    // sheet anchored to the bottom edge.
    Column (
        modifier =  Modifier.fillMaxWidth().background(
            MaterialTheme.colors.background,
            RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
        ).height(((UbiServer.allServers.size + 3) * 56).dp),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.Start
    ) {
        // Fills the fixed-height outer column and stacks the divider above the list, starting from
        // the top.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // The header built for the title and the divider's own dismiss action both end in
            // onDismissRequest.
            UbiRoundDivider(
                mode = UbiRoundDividerMode.WithTitle,
                title = { RegionsPanelHeader(onDismissRequest)() },
                onClickDismiss = { onDismissRequest() }
            )

            Box(
                modifier = Modifier.fillMaxSize().background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // The list scrolls inside the space left below the divider whenever its rows need
                // more height than that.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    content = RegionsPanelList(server, onClick, onClickCustomServer, onClickAutoDetect)
                )
            }
        }
    }
}
