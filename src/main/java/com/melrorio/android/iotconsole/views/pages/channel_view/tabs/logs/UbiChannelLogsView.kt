/*
 * Renders a channel's logs tab as a pull-to-refresh page holding one rounded card with three
 * tappable rows. Each row sends a route built from the channel's id to onNavigate. On first
 * composition the view clears the shared menuItems list, so this tab shows no menu entries.
 * BuildRow draws one row with a label and a forward chevron, with a divider below it unless the
 * caller turns that off.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.channel_view.menuItems
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

/**
 * The modifier goes on the refresh box, not the Scaffold, and onReloadChannel is handed to that
 * box unchanged as its refresh action.
 */
@Composable
fun UbiChannelLogsView(
    modifier: Modifier = Modifier,
    channel: UbiChannel,
    onReloadChannel: suspend (Context) -> Unit,
    onNavigate: (String) -> Unit,
) {
    val scaffoldState = rememberScaffoldState()

    // Keyed on Unit, this runs once when the view enters composition and not on recomposition, so
    // a later change to menuItems made elsewhere stays in place while this tab is shown.
    LaunchedEffect(Unit) {
        menuItems.value = listOf()
    }

    Scaffold(
        scaffoldState = scaffoldState,
    ) { innerPaddings ->
        PageHelper.BuildPullRefreshBox(
            modifier = modifier.fillMaxSize().padding(innerPaddings),
            onRefresh = onReloadChannel,
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                item {
                    // Padding is applied before background, so the 16dp horizontal and 10dp
                    // vertical margin stays outside the rounded colored area.
                    Column(
                        modifier = Modifier.fillMaxWidth().fillMaxHeight()
                            .padding(
                                horizontal = 16.dp,
                                vertical = 10.dp,
                            )
                            .background(
                                color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                                shape = RoundedCornerShape(8.dp),
                            ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        BuildRow(
                            R.string.Logs_Trigger,
                        ) { onNavigate.invoke(UbiNavRoute.viewLogsTrigger.url(channel.channelId)) }
                        BuildRow(
                            R.string.Logs_AccessIn,
                        ) { onNavigate.invoke(UbiNavRoute.viewLogsAccessIn.url(channel.channelId)) }
                        // Passing false leaves out the divider under this last row, so the card
                        // ends without a line along its bottom edge.
                        BuildRow(
                            R.string.Logs_AccessOut,
                            false,
                        ) { onNavigate.invoke(UbiNavRoute.viewLogsAccessOut.url(channel.channelId)) }
                    }
                }
            }
        }
    }
}

/**
 * The label is a string resource id, resolved here with stringResource.
 */
@Composable
fun BuildRow(
    label: Int,
    bottomBorderVisible: Boolean = true,
    action: () -> Unit,
) {
    // Padding comes before clickable, so the 12dp margin lies outside the touch area and only the
    // inner content region responds to taps.
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp).clickable(
            onClick = { action() },
        ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(label),
            color = MaterialTheme.colors.secondary,
        )
        // A weight of 1 makes this spacer take all the remaining width, which pushes the chevron
        // to the right edge and leaves no free space for Arrangement.Center to use.
        Spacer(modifier = Modifier.weight(1f))
        Icon(
            painter = painterResource(R.drawable.chevron_forward),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colors.secondary,
        )
    }

    // The divider is emitted as a sibling after the Row, so it stacks below the row only when the
    // caller lays children out vertically, as the card's Column does.
    if (bottomBorderVisible)
        Divider()
}
