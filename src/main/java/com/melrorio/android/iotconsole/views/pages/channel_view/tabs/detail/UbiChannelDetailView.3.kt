package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_async_image.UbiChannelAvatarView
import com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker.UbiImageOrPhotoPickerState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.launch

// Avatar card: the channel avatar, with a button for channels that are not shared with
// the user, next to the channel ID, product ID and firmware labels.
@Composable
private fun BuildAvatarBoxView(channel: UbiChannel, state: UbiImageOrPhotoPickerState) {
    // LocalContext can only be read during composition, so the context is captured here for the
    // click lambda, which runs outside composition.
    val context: Context = LocalContext.current
    // This scope is tied to the composition, so a click action still running when this card leaves
    // the screen is cancelled rather than outliving the view.
    val coroutineScope = rememberCoroutineScope()

    // Padding comes before the background, so the 20dp acts as an outer margin and the rounded
    // background starts inside it. Swapping the order would paint the background under the margin
    // too.
    Box(
        Modifier
            .padding(20.dp)
            .background(
                color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                shape = RoundedCornerShape(8.dp)
            )
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .align(Alignment.Center)
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Both columns use weight 0.5f, so they split the row width left after the 6dp gap
                // equally. For example, a 300dp row gives each column 147dp.
                Column(
                    Modifier.weight(0.5f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    UbiChannelAvatarView(
                        Modifier.size(72.dp),
                        channel
                    )
                    // Shared channels get no button, so their avatar column holds only the image.
                    if (!channel.sharedAccessMark) {
                        // Zero elevation and a transparent background make this button render as
                        // blue text, like a link.
                        Button(
                            onClick = {
                                coroutineScope.launch{
                                    avatarClickAction(
                                        context = context,
                                        channel = channel,
                                        state = state
                                    )
                                }
                            },
                            elevation = ButtonDefaults.elevation(
                                defaultElevation = 0.dp,
                            ),
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = Color.Transparent,
                                contentColor = colorResource(id = R.color.melroRioBlueColor)
                            ),
                        ) {
                            Text(
                                stringResource(id = R.string.MelroRio_Connect),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = TextStyle(fontSize = 14.sp),
                            )
                        }
                    }
                }
                Column(
                    modifier = Modifier
                        .weight(0.5f),
                    horizontalAlignment = Alignment.End
                ) {
                    Column(
                        Modifier.padding(bottom = 8.dp),
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(0.dp)
                    ) {
                        Text(
                            stringResource(id = R.string.Channel_ID),
                            color = MaterialTheme.colors.secondary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle(fontSize = 14.sp),
                        )
                        // Each value is kept to one ellipsized line so that a long ID cannot push
                        // the labels below it down or out of alignment.
                        Text(
                            channel.channelId,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle(fontSize = 14.sp),
                        )
                    }
                    Column(
                        Modifier.padding(bottom = 8.dp),
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(0.dp)
                    ) {
                        Text(
                            stringResource(id = R.string.Channel_ProductID),
                            color = MaterialTheme.colors.secondary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle(fontSize = 14.sp),
                        )
                        // A null product ID is shown as the literal "N/A", which is not a string
                        // resource and so is not localized.
                        Text(
                            channel.productId ?: "N/A",
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle(fontSize = 14.sp),
                        )
                    }
                    // Unlike the two groups above, this last group has no bottom padding, so the
                    // card's own 12dp padding spaces it from the edge.
                    Column(
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(0.dp)
                    ) {
                        Text(
                            stringResource(id = R.string.Channel_Firmware),
                            color = MaterialTheme.colors.secondary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle(fontSize = 14.sp),
                        )
                        Text(
                            channel.firmware ?: "N/A",
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle(fontSize = 14.sp),
                        )
                    }
                }
            }
        }
    }
}
