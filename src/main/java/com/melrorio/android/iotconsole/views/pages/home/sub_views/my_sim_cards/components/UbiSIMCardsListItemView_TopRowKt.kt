/*
 * Draws the top row of a SIM card list item in Compose, showing a colored side bar, a channel
 * avatar with a SIM badge, the channel name and label, an expiration tag and a chevron. TopRow
 * lays these out and delegates the side bar to BuildIndicator and the tag to BuildExpirationTag.
 * Both of those take their color from simCard.daysToExpireProminentColor(), so the bar and the tag
 * always match. A tap on the row starts handleSIMRequest with SIMRequestModule.View, and a long
 * press calls the caller's onLongPress.
 */
@file:JvmName("UbiSIMCardsListItemView_TopRowKt")

package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_async_image.UbiChannelAvatarView
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.empty
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.SIMRequestModule
import com.melrorio.android.iotconsole.views.handleSIMRequest

import kotlinx.coroutines.launch

/**
 * Renders one card's row. Navigation comes only from the tap path, which passes onNavigate into
 * handleSIMRequest, so the caller decides where a View request leads.
 */
@Composable
fun TopRow(
    simCard: UbiSIMCard,
    onNavigate: (String) -> Unit,
    onLongPress: () -> Unit
) {
    val ctx = LocalContext.current
    // Each tap runs handleSIMRequest in a coroutine from this scope. The scope is cancelled when
    // TopRow leaves the composition, so an unfinished request stops with it.
    val coroutineScope = rememberCoroutineScope()
    // The State objects are refreshed on every recomposition. Because the gesture block is never
    // restarted, capturing simCard or the callbacks directly would freeze the values from the
    // first composition.
    val currentSIMCard = rememberUpdatedState(simCard)
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    val currentOnLongPress = rememberUpdatedState(onLongPress)

    val computedChannelName = simCard.computedChannelName
    val computedLabel = simCard.computedLabel
    // The color is resolved here because colorResource is composable and cannot be called inside
    // the drawBehind lambda.
    val borderColor = colorResource(id = R.color.melroRioBorderColor)

    // The fixed 62dp height matches the Spacer height in BuildIndicator, so the side bar spans the
    // whole row.
    Row(
        modifier = Modifier
            .fillMaxWidth().height(62.dp)
            .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
            .pointerInput(Unit) {
                // Keyed on Unit, so the gesture detector is set up once and is not restarted when
                // the row recomposes; it reads the current card and callbacks.
                detectTapGestures(
                    onLongPress = {
                        currentOnLongPress.value()
                    },
                    onTap = {
                        coroutineScope.launch {
                            handleSIMRequest(ctx, currentSIMCard.value, currentOnNavigate.value, SIMRequestModule.View)
                        }
                    }
                )
            }
            .drawBehind {
                // Draws a 1dp divider along the row's bottom edge, from x = 0 to the full width,
                // at y = size.height.
                drawLine(
                    borderColor,
                    Offset(0f, size.height),
                    Offset(size.width, size.height),
                    1.dp.toPx()
                )
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {

        // left vertical long line indicator
        BuildIndicator(simCard = simCard)

        // channel avatar with the SIM icon on top of it
        Row(
            modifier = Modifier.padding(6.dp),
            verticalAlignment = Alignment.Top
        ) {

            // The badge size is derived from the avatar size: 42 / 1.618 ≈ 25.96dp. The offset is
            // 42 − 25.96 ≈ 16.04dp, and 16.04 + 25.96 = 42, so the badge's bottom-right corner
            // lands on the Box's bottom-right corner.
            val avatarDiameter = 42
            val simIconDiameter = avatarDiameter / 1.618
            val simIconDiff = avatarDiameter - simIconDiameter

            Box(
                modifier = Modifier.size(avatarDiameter.dp)
            ) {

                // A card with no channel falls back to UbiChannel.empty, so the avatar view always
                // gets a channel.
                UbiChannelAvatarView(
                    modifier = Modifier.size(46.dp),
                    channel = simCard.channel
                        ?: UbiChannel.empty
                )

                // Drawn after the avatar inside the same Box, so the SIM badge sits on top of it.
                // The shadow uses clip = false, so it does not clip the icon to the circle.
                Box(
                    modifier = Modifier.offset(x = simIconDiff.dp, y = simIconDiff.dp)
                        .size(simIconDiameter.dp).shadow(
                            elevation = 5.dp,
                            shape = CircleShape,
                            ambientColor = Color.White.copy(alpha = 0.5f),
                            clip = false
                        )
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.simcard_fill),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        tint = colorResource(id = R.color.melroRioBlueColor)
                    )
                }
            }
        }

        Row(
            modifier = Modifier.padding(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // weight(1f) gives this column only the width left after the expiration tag and
            // chevron are measured. Long names and labels are therefore cut to one line with an
            // ellipsis instead of pushing the tag off the row.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth()
            ) {

                Text(
                    text = computedChannelName,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(fontSize = 16.sp),
                    modifier = Modifier.fillMaxWidth()
                )

                Text(
                    text = computedLabel,
                    color = MaterialTheme.colors.secondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(fontSize = 12.sp),
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // The tag sits between the texts and the chevron and keeps its natural width.
            BuildExpirationTag(simCard = simCard)

            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.chevron_forward),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = contentColorFor(MaterialTheme.colors.background)
                )
            }
        }
    }
}

/**
 * Stacks a rounded, colored pill showing the formatted days until expiry above an optional
 * auto-renew line. Everything is end-aligned within the column.
 */
@Composable
fun BuildExpirationTag(simCard: UbiSIMCard) {

    val ctx = LocalContext.current

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.End
    ) {

        // padding() with no arguments adds zero padding. The pill's color comes from the same
        // daysToExpireProminentColor() used by the side bar, with 4dp rounded corners.
        Row(
            modifier = Modifier.padding().background(
                simCard.daysToExpireProminentColor(), RoundedCornerShape(4.dp)
            ),
            verticalAlignment = Alignment.Top
        ) {

            // days to expire
            Text(
                text = simCard.formattedExpiredInDays(ctx),
                color = Color.White,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
            )


        }

        // should show auto-renew?
        if (simCard.isActivated && simCard.autoRenewEnabled) {
            // Both flags must be true for the line to appear. An activated card with auto-renew
            // off, or an inactive card with it on, shows only the pill.
            Row(
                verticalAlignment = Alignment.Top
            ) {

                // auto renew
                Text(
                    text = stringResource(R.string.UbiSIMCard_AutoRenew),
                    fontSize = 12.sp
                )

            }
        }
    }
}

/**
 * Draws the 4dp-wide colored strip at the row's left edge. Its 62dp height is fixed to match
 * TopRow rather than measured from the row.
 */
@Composable
fun BuildIndicator(simCard: UbiSIMCard) {
    Box(
        modifier = Modifier.fillMaxHeight()
    ) {
        Spacer(
            modifier = Modifier.height(62.dp).width(4.dp)
                .background(simCard.daysToExpireProminentColor())
        )
    }
}
