/*
 * Renders one field of a channel as a tappable glance card. The top row holds the field label and
 * an optional help button, and the bottom row holds the field icon, an offline marker, and either
 * a switch or a read-only value. GlanceView_ChannelFieldCellView chooses ToggleField when the
 * channel is interactable and the field looks like a switch state, and GenericField otherwise. A
 * tap runs onClickField in the remembered coroutine scope, which posts a snackbar through the
 * app-wide dialog event dispatcher. ToggleField builds a single-port or multi-port command, sends
 * it on the IO dispatcher, and reports success back to the toggle as a boolean.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components

import android.content.Context

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_toggle.UbiToggleView
import com.melrorio.android.iotconsole.entities.channel.UbiChannelLastValue
import com.melrorio.android.iotconsole.entities.channel.field.Remark
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.ComposeUIView
import com.melrorio.android.iotconsole.entities.channel.field.computedLabel
import com.melrorio.android.iotconsole.entities.channel.field.computedRank
import com.melrorio.android.iotconsole.entities.channel.field.formattedLastValue
import com.melrorio.android.iotconsole.entities.channel.field.isFieldExpired
import com.melrorio.android.iotconsole.entities.channel.field.isSwitchStateLike
import com.melrorio.android.iotconsole.entities.channel.field.rankable
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.channel.field.description
import com.melrorio.android.iotconsole.entities.channel.field.icon
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.interactable
import com.melrorio.android.iotconsole.entities.channel.v2.isSinglePort
import com.melrorio.android.iotconsole.entities.channel.v2.sendCommand
import com.melrorio.android.iotconsole.entities.local.UbiActionCommand
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPort
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GlanceView_ChannelFieldCellView(
    modifier: Modifier = Modifier,
    channel: UbiChannel,
    field: UbiChannelField,
    shape: Shape
) {
    // This scope is tied to the composition, so a click handler still running when the cell leaves
    // the screen is cancelled with it.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    Column(
        modifier = modifier
            .background(
                UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor.copy(alpha = 0.65f),
                shape
            )
            .border(
                BorderStroke(
                    0.6.dp,
                    MaterialTheme.colors.onSurface.copy(alpha = 0.12f)
                ),
                shape
            )
            .clickable {
                // onClickField is a suspend function, so it needs a coroutine; the clickable
                // lambda itself cannot suspend.
                coroutineScope.launch {
                    onClickField(field, channel, context)
                }
            },
    ) {
        Row(
            Modifier
                .height(70.dp)
                .padding(horizontal = 12.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the label whatever width the help button leaves over, and long
            // labels are cut to two lines with an ellipsis.
            Text(
                field.computedLabel,
                Modifier
                    .weight(1f)
                    .widthIn(0.dp, 1.dp),
                fontSize = 13.sp,
                lineHeight = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The unit's remark decides the help button: a Text remark or a View remark each gets
            // a button titled with the field label, and any other result shows nothing.
            field. unit.remarkFor(context).let {
                when (it) {
                    is Remark.Text -> UbiHelpButton(
                        title = field.computedLabel,
                        content = HelpButtonContent.Text(it.text),
                    )

                    is Remark.View -> UbiHelpButton(
                        title = field.computedLabel,
                        content = HelpButtonContent.View(it.viewBuilder),
                    )

                    else -> {}
                }
            }
        }
        Row(
            Modifier
                .height(50.dp)
                .padding(horizontal = 12.dp)
                .padding(bottom = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 36dp box keeps the value row's left edge at a fixed width. The icon and the
            // offline button share this box, so they overlap when both are shown.
            Box(
                Modifier
                    .width(36.dp)
            ) {
                // An icon id of 0 is treated as "no icon", so nothing is drawn.
                if (field.icon != 0) {
                    Icon(
                        painterResource(field.icon),
                        null,
                        Modifier
                            .padding(2.dp),
                        colorResource(R.color.melroRioMutedColor)
                    )
                }
                // This is the same expiry test that onClickField makes against the channel's last
                // entry date, so a tap's snackbar matches the marker shown here.
                if (field.isFieldExpired(channel.lastEntryDate)) {
                    val offlineTitle = context.getString(R.string.Field_Sensor_Offline)
                    UbiHelpButton(
                        title = "${field.computedLabel}: $offlineTitle",
                        icon = painterResource(R.drawable.disconnect),
                        iconColor = colorResource(R.color.melroRioAccentColor),
                        content = HelpButtonContent.Text(context.getString(R.string.Field_Sensor_Offline_Description))
                    )
                }
            }
            Spacer(Modifier.weight(1f))
            // Both conditions must hold. A switch-like field on a channel that is not interactable
            // still gets the read-only GenericField.
            if (channel.interactable && field.isSwitchStateLike) {
                ToggleField(channel, field)
            } else {
                GenericField(field)
            }
        }
    }
}

/**
 * For an expired field, the snackbar shows "label: offline text" and returns early, so the
 * description is shown only for fields that are not expired.
 */
private suspend fun onClickField(
    field: UbiChannelField, channel: UbiChannel, context: Context
) {
    if (field.isFieldExpired(channel.lastEntryDate)) {
        val offlineTitle = context.getString(R.string.Field_Sensor_Offline)
        val msg = "${field.computedLabel}: $offlineTitle"
        UbiApp.singleton.dialogEventDispatcher.showSnack(msg)
        return
    }
    UbiApp.singleton.dialogEventDispatcher.showSnack(field.description(context))
}

@Composable
fun ToggleField(channel: UbiChannel, field: UbiChannelField) {
    val context = LocalContext.current
    // The toggle starts on only when the last value's computed switch state is On. A null
    // lastValue, or any other state, starts it off.
    UbiToggleView(
        initState = field.lastValue?.computedAsSwitchState == UbiChannelLastValue.SwitchState.On,
        // Returns whether the command was sent successfully.
        onToggle = { v ->
            try {
                // A single-port channel takes the plain on/off command. Otherwise the port is
                // derived from the field, and the Multi variant carries it.
                val command = if (channel.isSinglePort(context)) {
                    if (v) UbiActionCommand.ToggleOn
                    else UbiActionCommand.ToggleOff
                } else {
                    // From returns null when the field cannot be mapped to a port. Throwing here
                    // lands in the catch below, so the user sees an error and the toggle gets
                    // false.
                    val switchNumber =
                        (UbiActionCommandPort.From(field)
                            ?: throw UbiError.UnexpectedWithMessage(
                                "Converting field index for port failed."
                            ))
                    if (v) UbiActionCommand.ToggleOnMulti(switchNumber)
                    else UbiActionCommand.ToggleOffMulti(switchNumber)
                }
                // The command object is turned into its JSON string before switching threads, so
                // only the string is handed to the IO context.
                val cmdJson = command.commandObject.stringify()
                // The send runs on Dispatchers.IO, off the main thread. Any exception from
                // sendCommand propagates out of withContext into the catch.
                withContext(Dispatchers.IO) {
                    channel.sendCommand(context, cmdJson)
                }
                true
            } catch (e: Exception) {
                // Every failure, whether mapping, serializing or sending, is shown as an error
                // dialog. Returning false tells UbiToggleView that the command did not go through.
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
                false
            }
        }
    )
}

@Composable
fun GenericField(field: UbiChannelField) {
    val context = LocalContext.current
    Row(
        Modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The last value is read once here, and the trend checks below use this captured copy.
        val lastValue = field.lastValue
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted spacer pushes the rank dot or trend arrow right, so it sits just before
            // the value text.
            Spacer(modifier = Modifier.weight(1f))
            // Rankable fields show a 12dp dot coloured by their computed rank. Other fields show a
            // trend arrow only when there is a last value, and otherwise this area stays empty.
            if (field.rankable) {
                val rank = field.computedRank
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .background(
                            colorResource(rank.color),
                            CircleShape
                        )
                )
            } else if (field.lastValue != null) {
                // The 10dp box holds its width even when the value is neither upper nor lower, so
                // the value text does not shift between states.
                Box(modifier = Modifier.width(10.dp)) {
                    if (lastValue?.isUpper == true) {
                        Icon(
                            painterResource(
                                R.drawable.glanceview_channelfieldcellview_arrowtriangle_up_fill
                            ),
                            null,
                            tint = colorResource(R.color.colorArrowUp)
                        )
                    } else if (lastValue?.isLower == true) {
                        Icon(
                            painterResource(
                                R.drawable.glanceview_channelfieldcellview_arrowtriangle_down_fill
                            ),
                            null,
                            tint = colorResource(R.color.colorArrowDown)
                        )
                    }
                }
            }
        }
        // The formatted value is kept to one 22sp line and ellipsized when it does not fit.
        Text(
            field.formattedLastValue(context),
            modifier = Modifier.padding(start = 4.dp),
            fontSize = 22.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The unit view sits right of the value with its own start and bottom padding, a minimum
        // width of 36dp and the given font size argument.
        field.unit.ComposeUIView(
            Modifier
                .padding(start = 4.dp)
                .padding(bottom = 8.dp),
            widthIn = 36.dp,
            fontSize = 2f,
        )
    }
}
