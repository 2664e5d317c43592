package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * Must only be composed inside a Dialog, because the hosting view's parent is cast to
 * DialogWindowProvider and any other host throws ClassCastException.
 */
@Composable
private fun RegionsPanelContent(
    onDismissRequest: () -> Unit,
    dirty: Int,
    onClick: (UbiServer) -> Unit,
    onClickCustomServer: () -> Unit,
    onClickAutoDetect: () -> Unit
) {
    // Anchor the hosting dialog window to the bottom of the screen
    val view = LocalView.current
    (view.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)

    // Height is fixed at 56dp per row: one per server plus three more, e.g. 5 servers give (5 + 3)
    // * 56 = 448dp.
    Column (
        modifier =  Modifier.fillMaxWidth().background(
            MaterialTheme.colors.background,
            RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
        ).height(((UbiServer.allServers.size + 3) * 56).dp),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Tapping the divider dismisses the panel the same way as its title's dismiss action.
            UbiRoundDivider(
                mode = UbiRoundDividerMode.WithTitle,
                title = regionsPanelTitle(onDismissRequest, dirty),
                onClickDismiss = { onDismissRequest() }
            )

            Box(
                modifier = Modifier.fillMaxSize().background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // The list fills whatever height the divider leaves, so the outer fixed height
                // bounds it.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    content = regionsPanelList(onClick, onClickCustomServer, dirty, onClickAutoDetect)
                )
            }
        }
    }
}
