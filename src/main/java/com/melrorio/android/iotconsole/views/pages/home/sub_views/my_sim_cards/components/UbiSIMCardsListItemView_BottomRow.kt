/*
 * Draws the bottom strip of a SIM card list item: a tinted row with an optional remark on the left
 * and the cardholder on the right, both in small muted text with an icon. Both values are cut to
 * one line here, so each side is clickable and launches a coroutine that builds a "label: value"
 * string and passes it to UbiApp.singleton.dialogEventDispatcher.showSnack. The remark comes from
 * simCard.data.note and the cardholder from simCard.formattedCardholder(context).
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun BottomRow(simCard: UbiSIMCard) {
    // Coroutines started from the click handlers belong to this scope, so they are cancelled when
    // BottomRow leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
    ) {
        // One value in dp is reused for the row's side padding, the remark box padding and the
        // cardholder end padding; on the left the row's 8 and the box's 8 add up to 16 dp before
        // the remark icon.
        val edgePadding = 8
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = edgePadding.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no note an empty weighted Box still fills the left side, so the cardholder
            // stays pinned to the right end in both cases.
            when (simCard.data.note) {
                null -> {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = edgePadding.dp)
                    ) {

                    }
                }

                else -> {
                    // weight(1f) gives the remark all width the cardholder box does not claim, so
                    // a long note ellipsizes instead of pushing the cardholder out of the row.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = edgePadding.dp)
                            .clickable {
                                // Tapping shows the full remark in a snackbar
                                coroutineScope.launch(Dispatchers.IO) {
                                    // Joins the localized label, a colon-space separator and the
                                    // raw note; for a label "L" and note "N" the message is "L:
                                    // N".
                                    val msg = listOf<String>(
                                        context.getString(R.string.UbiSIMCard_Remark),
                                        ": ",
                                        simCard.data.note
                                    ).joinToString("")
                                    // The message is built and handed over on the IO dispatcher,
                                    // not on the main thread.
                                    UbiApp.singleton.dialogEventDispatcher.showSnack(msg)
                                }
                            }
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // contentDescription is null, so accessibility services skip the icon
                            // and only the text beside it is read.
                            Icon(
                                painter = painterResource(R.drawable.note),
                                contentDescription = null,
                                modifier = Modifier.size(11.dp),
                                tint = colorResource(R.color.melroRioMutedColor),
                            )
                            Text(
                                text = simCard.data.note,
                                color = colorResource(R.color.melroRioMutedColor),
                                fontSize = 11.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
            }

            // wrapContentWidth sizes this box to its content and aligns it to the end, leaving the
            // rest of the row to the weighted remark box.
            Box(
                modifier = Modifier
                    .wrapContentWidth(align = Alignment.End)
                    .clickable {
                        // Tapping shows the full cardholder in a snackbar
                        coroutineScope.launch(Dispatchers.IO) {
                            // formattedCardholder is called again at tap time, separately from the
                            // call that feeds the visible Text.
                            val msg = listOf<String>(
                                context.getString(R.string.UbiSIMCard_Cardholder),
                                ": ",
                                simCard.formattedCardholder(context)
                            ).joinToString("")
                            UbiApp.singleton.dialogEventDispatcher.showSnack(msg)
                        }
                    }
            ) {
                Row(
                    modifier = Modifier.padding(end = edgePadding.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(
                        painter = painterResource(R.drawable.person),
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = colorResource(R.color.melroRioMutedColor),
                    )
                    // maxLines is 1 with no overflow given, so a long name is clipped rather than
                    // ellipsized; the snackbar shows it in full.
                    Text(
                        text = simCard.formattedCardholder(context),
                        color = colorResource(R.color.melroRioMutedColor),
                        fontSize = 11.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
