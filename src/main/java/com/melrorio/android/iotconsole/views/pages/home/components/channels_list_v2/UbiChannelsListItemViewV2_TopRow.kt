/*
 * Draws the top row of a channel list item: a coloured state strip, the avatar, the name and
 * serial, status icons and a chevron, on a 62dp background with a thin bottom border. TopRow owns
 * the gestures and routes a tap to gateway, back or channel navigation, depending on whether the
 * channel is a gateway and whether its id matches from. BuildIndicator and BuildStatusList are
 * stateless helpers that read the channel's computed state and status list. The tap handler reads
 * the channel through remembered state that LaunchedEffect refreshes, because pointerInput(Unit)
 * never restarts.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list_v2

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_async_image.UbiChannelAvatarView
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedState
import com.melrorio.android.iotconsole.entities.channel.v2.formattedSerial
import com.melrorio.android.iotconsole.entities.channel.v2.isGateway
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail.lastGatewayID

@Composable
fun TopRow(
    channel: UbiChannel,
    from: String?,
    onNavigateBack: () -> Unit,
    onNavigateChannel: (UbiChannel) -> Unit,
    onNavigateGateway: (UbiChannel, String?) -> Unit,
    onLongPress: () -> Unit,
) {
    val localContext = LocalContext.current
    // The tap handler reads this holder rather than channel. pointerInput(Unit) keeps its first
    // lambda for the composable's whole life, so reading the parameter directly there would keep
    // using the first channel after recomposition.
    val channelToShow = remember { mutableStateOf<UbiChannel?>(null) }
    // The effect copies each new channel into the holder after composition. Until it first runs,
    // the value is null and taps do nothing.
    LaunchedEffect(channel) {
        channelToShow.value = channel
    }
    // Row-top
    val _channelName = channel.name
    val _channelSerial = channel.formattedSerial
    // The border uses onSurface at 12% alpha, so it follows the theme's light or dark colours.
    val borderColor = MaterialTheme.colors.onSurface.copy(alpha = 0.12f)
    val topRowMod = Modifier
        .fillMaxWidth()
        .height(62.dp)
        .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
        .pointerInput(Unit) {
            // Long press and tap are separate outcomes. A long press only forwards to onLongPress
            // and never navigates.
            detectTapGestures(
                onLongPress = {
                    onLongPress()
                },
                onTap = {
                    if (null != channelToShow.value) {
                        // The gateway check comes before the from comparison. Comparing with true
                        // treats a null result as not a gateway.
                        if (channelToShow.value?.isGateway(localContext) == true) {
                            // [C-Gateway←Navigate]
                            channelToShow.value?.let {
                                // The gateway's id is written into the shared lastGatewayID before
                                // onNavigateGateway runs, and from is passed on unchanged.
                                lastGatewayID.value = it.channelId
                                onNavigateGateway(it, from)
                            }
                        } else if (from != null) {
                            channelToShow.value?.let {
                                // For example, from "A" with tapped id "A" calls onNavigateBack,
                                // while tapped id "B" calls onNavigateChannel.
                                if (it.channelId == from) {
                                    onNavigateBack()
                                }
                                else {
                                    onNavigateChannel(it)
                                }
                            }
                        } else {
                            channelToShow.value?.let {
                                onNavigateChannel(it)
                            }
                        }
                    }
                },
            )
        }
            .drawBehind {
                // The line is drawn at y equal to the full height, so it sits on the bottom edge.
                // Because the stroke is centred on that line, half of its 1dp width falls below
                // the row's bounds.
                val strokeWidth = 1.dp.toPx()
                val y = size.height
                val width = size.width
                drawLine(
                    color = borderColor,
                    Offset(0f, y),
                    Offset(width, y),
                    strokeWidth = strokeWidth
                )
            }
    Row(
        modifier = topRowMod,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The indicator comes first, so the state strip sits on the row's left edge ahead of the
        // avatar.
        BuildIndicator(
            channel = channel
        )
        Row(
            modifier = Modifier
                .padding(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            UbiChannelAvatarView(
                modifier = Modifier
                    .size(46.dp),
                channel = channel
            )
        }
        Row(
            modifier = Modifier
                .padding(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column the space left in its Row, so the status icons and
            // chevron keep their size. Long names and serials are cut to one ellipsized line.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                Text(
                    modifier = Modifier
                        .fillMaxWidth(),
                    text = _channelName,
                    style = TextStyle(
                        fontSize = 16.sp
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    modifier = Modifier
                        .fillMaxWidth(),
                    text = _channelSerial,
                    style = TextStyle(
                        fontSize = 12.sp
                    ),
                    color = MaterialTheme.colors.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Column(
                verticalArrangement = Arrangement.Center
            ) {
                BuildStatusList(
                    channel = channel
                )
            }
            Column(
                verticalArrangement = Arrangement.Center
            ) {
                Icon(
                    modifier = Modifier
                        .size(14.dp),
                    painter = painterResource(R.drawable.chevron_forward),
                    contentDescription = null,
                    tint = colorResource(R.color.melroRioBlueColor)
                )
            }
        }
    }
}

@Composable
fun BuildStatusList(channel: UbiChannel) {
    // If status is null, statusList is null and no icons are drawn. The Row is still laid out with
    // its 12dp end padding.
    val statusList = channel.status?.computedStatusList
    Row(
        modifier = Modifier
            .padding(
                end = 12.dp
            ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ){
        // Each status becomes a 16dp icon with 12dp between icons. For example, three statuses
        // take 3×16 + 2×12 = 72dp, plus 12dp of end padding, for 84dp.
        statusList?.forEach { ubiStatus ->
            Box(
                modifier = Modifier
                    .size(16.dp),
            ) {
                Icon(
                    modifier = Modifier
                        .size(16.dp),
                    painter = painterResource(id = ubiStatus.icon),
                    contentDescription = null,
                    tint = colorResource(id = R.color.melroRioMutedColor)
                )
            }
        }
    }
}

@Composable
fun BuildIndicator(
    channel: UbiChannel
) {
    val computedState = channel.computedState
    // prominentColor is a colour resource id, which colorResource resolves below.
    var computedIndicatorColor = computedState.prominentColor
    Box(
        modifier = Modifier
            .fillMaxHeight()
    ) {
        // The spacer is fixed at 62dp tall to match the row height set in TopRow, and is 4dp wide.
        Spacer(
            modifier = Modifier
                .height(62.dp)
                .width(4.dp)
                .background(colorResource(id = computedIndicatorColor))
        )
    }
}
