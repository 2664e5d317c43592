/*
 * Draws a channel's summary row, with a graph built by the caller on the left and, on the right,
 * storage usage, SIM card status and forwarder status. Storage usage is read straight from the
 * channel on each recomposition. The SIM and forwarder values start as Loading in state kept per
 * channel id. A launched effect fetches both on the IO dispatcher at the same time, and each
 * result written into state updates its text. The two fetch functions turn any failure other than
 * cancellation into a Failed "N/A" result, so the panel shows a placeholder rather than throwing.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_visual_effect.ubiBlink
import com.melrorio.android.iotconsole.entities.UbiFormattedAsyncResult
import com.melrorio.android.iotconsole.entities.channel.UbiChannelForwarder
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.formattedStorageUsage
import com.melrorio.android.iotconsole.entities.channel.v2.isStorageUsageExcceeded
import com.melrorio.android.iotconsole.entities.sim_card.Get
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCardProfile

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GlanceView_TopPanel(channel: UbiChannel, graphBuilder: @Composable (UbiChannel) -> Unit) {
    // Taken from the composition and used for the fetches, for the text that result() builds, and
    // for the snackbar string.
    val context = LocalContext.current
    // This scope belongs to the panel's composition, so a snackbar coroutine started by a tap is
    // cancelled if the panel leaves before it finishes.
    val coroutineScope = rememberCoroutineScope()
    // Per panel and per channel id: MQTT merges hand in a new channel object for the same channel,
    // which must not reset the values or fetch again.
    val simCardStatus = remember(channel.channelId) { mutableStateOf<UbiFormattedAsyncResult>(UbiFormattedAsyncResult.Loading) }
    val forwarderStatus = remember(channel.channelId) { mutableStateOf<UbiFormattedAsyncResult>(UbiFormattedAsyncResult.Loading) }

    // The channel id key runs this each time the panel enters composition, and again when a
    // different channel is passed to a panel that is already shown.
    LaunchedEffect(channel.channelId) {
        // withContext returns only after both child launches complete, and the two run
        // concurrently, so a slow SIM lookup does not hold back the forwarder text. If the key
        // changes, the effect is cancelled and both children are cancelled with it.
        withContext(Dispatchers.IO) {
            // The state is written from an IO thread. Compose applies the write through its global
            // snapshot, and a later recomposition picks up the new value.
            launch { simCardStatus.value = getSIMCardInfo(context, channel) }
            launch { forwarderStatus.value = getForwarderInfo(context, channel) }
        }
    }

    // The graph column takes its natural width, and the summary column fills the rest, aligning
    // its contents to the end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // sensor data
        Column { graphBuilder.invoke(channel) }


        // summary
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.End
        ) {
            Column(
                modifier = Modifier.padding(vertical = 10.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = stringResource(R.string.ChannelGlance_StorageUsage),
                    style = TextStyle(fontSize = 14.sp),
                    color = MaterialTheme.colors.secondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    textAlign = TextAlign.End
                )


                Row(
                    modifier = Modifier.padding(top = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // The warning icon appears only while usage is over the limit, but the usage
                    // text below is shown in either case.
                    if (channel.isStorageUsageExcceeded()) {
                        Box(
                            modifier = Modifier.clickable {
                                // Each tap launches its own coroutine, so repeated taps request
                                // one snackbar per tap.
                                coroutineScope.launch(Dispatchers.IO) {
                                    UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Channel_StorageUsage_Exceeded))
                                }
                            },
                            contentAlignment = Alignment.TopStart
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.exclamationmark_triangle_fill),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(18.dp)
                                    .padding(end = 5.dp)
                                    .ubiBlink(),
                                tint = colorResource(R.color.melroRioRedColor)
                            )
                        }
                    }

                    Text(
                        text = channel.formattedStorageUsage,
                        style = TextStyle(fontSize = 14.sp),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        textAlign = TextAlign.End
                    )
                }



                Text(
                    modifier = Modifier.padding(top = 10.dp),
                    text = stringResource(R.string.ChannelGlance_SIMCardStatus),
                    style = TextStyle(fontSize = 14.sp),
                    color = MaterialTheme.colors.secondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    textAlign = TextAlign.End
                )

                // result(context) turns the Loading, Success or Failed value into display text on
                // every recomposition. It keeps showing the loading form until the fetch writes a
                // value.
                Text(
                    modifier = Modifier.padding(top = 10.dp),
                    text = simCardStatus.value.result(context),
                    style = TextStyle(fontSize = 14.sp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    textAlign = TextAlign.End
                )


                Text(
                    modifier = Modifier.padding(top = 10.dp),
                    text = stringResource(R.string.ChannelGlance_ForwarderStatus),
                    style = TextStyle(fontSize = 14.sp),
                    color = MaterialTheme.colors.secondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    textAlign = TextAlign.End
                )

                Text(
                    modifier = Modifier.padding(top = 10.dp),
                    text = forwarderStatus.value.result(context),
                    style = TextStyle(fontSize = 14.sp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    textAlign = TextAlign.End
                )
            }
        }
    }
}


/**
 * Returns Failed "N/A" without any lookup when the channel has no status, when the ICCID flag is
 * not true, or when the ICCID value is null. For example, a status whose flag is false but whose
 * iccid is set still gives "N/A".
 */
suspend fun getSIMCardInfo(context: Context, channel: UbiChannel): UbiFormattedAsyncResult {
    val networkKey = channel.status?.iccid
    if (channel.status?.getHasICCID() != true || networkKey == null) return UbiFormattedAsyncResult.Failed("N/A")

    // A successful lookup is wrapped in Success using the profile's formatted text, and any other
    // exception becomes "N/A".
    return try {
        val sim_card_profile = UbiSIMCardProfile.Get(context, networkKey)
        UbiFormattedAsyncResult.Success(sim_card_profile.formattedExpired(context))
    } catch (exp: CancellationException) {
        throw exp
    } catch (exp: Exception) {
        UbiFormattedAsyncResult.Failed("N/A")
    }
}

/**
 * Unlike the SIM lookup, this has no precondition: every channel is queried by its channel id, and
 * any failure other than cancellation is shown as "N/A".
 */
suspend fun getForwarderInfo(context: Context, channel: UbiChannel): UbiFormattedAsyncResult {
    return try {
        val forwarder_profile = UbiChannelForwarder.Get(context, channel.channelId)
        UbiFormattedAsyncResult.Success(forwarder_profile.formattedServiceEnd(context))
    } catch (exp: CancellationException) {
        throw exp
    } catch (exp: Exception) {
        UbiFormattedAsyncResult.Failed("N/A")
    }
}
