/*
 * Renders the top row of a channel list item: a state-colored strip, the avatar, the name and
 * serial, the status icons and a chevron. TopRow lays these out and handles the gestures, while
 * BuildIndicator and BuildStatusList draw their parts from the channel passed to them. A long
 * press calls onLongPress. A tap picks one of three callbacks: the gateway callback (after storing
 * the channel id in lastGatewayID), onNavigateBack, or onNavigateChannel. The choice depends on
 * whether the channel is a gateway and whether its id matches from.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.input.pointer.pointerInput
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
    onNavigateChannel: (channel: UbiChannel) -> Unit,
    onNavigateGateway: (channel: UbiChannel, from: String?) -> Unit,
    onLongPress: () -> Unit
) {
    val ctx = LocalContext.current

    // This starts as null and is filled by the effect below, so a tap before that effect runs does
    // nothing. The holder is remembered, and the tap handler reads it at tap time. That handler
    // sits in pointerInput keyed on Unit, which is never restarted, so reading through this holder
    // still gives it the most recently passed channel.
    var channelToShow by remember { mutableStateOf<UbiChannel?>(null) }

    // This runs again each time a different channel object is passed, and it refreshes
    // channelToShow after composition.
    LaunchedEffect(channel) {
        channelToShow = channel
    }

    val channelName = channel.name
    val chnSerial = channel.formattedSerial

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
            .pointerInput(Unit) {
                // A long press and a tap are alternative outcomes of one gesture here, so a long
                // press never also triggers the navigation below.
                detectTapGestures(
                    onLongPress = {
                        onLongPress()
                    },
                    onTap = {
                        channelToShow?.let { channelToShow ->
                            if (channelToShow.isGateway(ctx)) {
                                // The id is written before onNavigateGateway is invoked, so any
                                // code run by that callback already sees this gateway's id.
                                lastGatewayID.value =
                                    channelToShow.channelId

                                // Gateways always take this path, even when their id equals from.
                                // The go-back check below applies only to channels that are not
                                // gateways.
                                onNavigateGateway(channelToShow, from)
                            } else {
                                // Tapping the channel we came from goes back instead of opening it again
                                from?.let {
                                    // For example, with from equal to "42", tapping channel "42"
                                    // calls onNavigateBack, while tapping channel "7" calls
                                    // onNavigateChannel.
                                    if (channelToShow.channelId == it) {
                                        onNavigateBack()
                                    } else {
                                        onNavigateChannel(channelToShow)
                                    }
                                } ?: run {
                                    // A null from means there is no origin to compare against, so
                                    // the tapped channel is always opened.
                                    onNavigateChannel(channelToShow)
                                }
                            }
                        }
                    }
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The strip comes first, so it sits at the row's left edge.
        BuildIndicator(channel)

        Row(modifier = Modifier.padding(6.dp), verticalAlignment = Alignment.Top) {
            UbiChannelAvatarView(modifier = Modifier.size(42.dp), channel = channel)
        }


        Row(
            modifier = Modifier.padding(6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column only the width that remains once the status icons and
            // the chevron are measured. Long names and serials are therefore cut to one ellipsized
            // line instead of pushing those items off the row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    channelName,
                    modifier = Modifier
                        .fillMaxWidth(),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(fontSize = 14.sp)
                )
                Text(
                    chnSerial,
                    modifier = Modifier
                        .fillMaxWidth(),
                    color = MaterialTheme.colors.secondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(fontSize = 11.sp)
                )

            }

            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // The width of this column varies with the number of status icons, which in turn
                // changes how much room the text column gets.
                BuildStatusList(channel)
            }

            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Icon(
                    painter = painterResource(R.drawable.chevron_forward),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colorResource(R.color.melroRioBlueColor)
                )
            }
        }
    }
}

/**
 * Draws one 16dp muted icon for each entry of the channel's computed status list, spaced 12dp
 * apart, using each entry's icon as a drawable resource id. If status or its list is null, only an
 * empty row with its 12dp end padding is drawn.
 */
@Composable
fun BuildStatusList(channel: UbiChannel) {
    val computedStatusList = channel.status?.computedStatusList

    Row(
        modifier = Modifier
            .padding(
                end = 12.dp
            ),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {

        computedStatusList?.forEach {
            Box(
                modifier = Modifier.size(16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Icon(
                    painter = painterResource(id = it.icon),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colorResource(R.color.melroRioMutedColor)
                )
            }
        }


    }
}

/**
 * Draws a 4dp wide strip, 54dp tall to match the row height, in the color of the channel's
 * computed state.
 */
@Composable
fun BuildIndicator(channel: UbiChannel) {

    val state = channel.computedState
    // This value is used as a color resource id through colorResource, not as a color value.
    val prominentColor = state.prominentColor


    Box(
        modifier = Modifier
            .fillMaxHeight(),
        contentAlignment = Alignment.TopStart
    ) {

        Spacer(
            modifier = Modifier
                .height(54.dp)
                .width(4.dp)
                .background(colorResource(prominentColor))
        )
    }
}
