/*
 * Renders one field of a channel as a cell in a three-column grid and reacts to taps on it. A
 * remembered ViewData state starts Pending and is filled by prepare, which two LaunchedEffects
 * call to build a DataSheet snapshot of the field's unit, last value and expiry. While Pending a
 * placeholder rectangle is shown, and an Error state shows a message panel. A Ready state shows a
 * row with the sensor icon, the formatted value, the optional unit and grid dividers. A tap goes
 * to onClickField, which posts a snack message through the app-wide dialog dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_shapes.UbiRectangleHolder
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.formattedLastValue
import com.melrorio.android.iotconsole.entities.channel.field.computedLabel
import com.melrorio.android.iotconsole.entities.channel.field.hasUnit
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.channel.field.hasLastValue
import com.melrorio.android.iotconsole.entities.channel.field.isFieldExpired
import com.melrorio.android.iotconsole.entities.channel.field.description
import com.melrorio.android.iotconsole.entities.channel.field.ComposeUIView
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.extensions.ViewData
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun UbiChannelFieldView(
    modifier: Modifier = Modifier,
    index :Int,
    channel: UbiChannel,
    field: UbiChannelField
) {
    // Holds the values computed once in prepare, so the Ready branch reads plain fields instead of
    // calling the field's extension functions on every recomposition.
    data class DataSheet(
        val hasUnit : Boolean,
        val hasLastValue: Boolean,
        val lastValue : String,
        val fieldExpired: Boolean
    )

    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Kept across recompositions by remember; starting at Pending means the placeholder is drawn
    // until the first effect has run prepare.
    val fieldState = remember { mutableStateOf<ViewData<DataSheet>>(ViewData.Pending) }

    // Reads every value from field2 when it is given and from field otherwise, then publishes the
    // result as ViewData.Ready; this function never sets Pending or Error itself.
    fun prepare(
        field: UbiChannelField,
        context: Context,
        channel: UbiChannel,
        fieldState: MutableState<ViewData<DataSheet>>,
        field2 : UbiChannelField ? = null
    ){
        val isReferenceField = field2 ?: field
        val viewData = DataSheet(
            hasUnit = isReferenceField.hasUnit,
            hasLastValue = isReferenceField.hasLastValue(),
            lastValue = isReferenceField.formattedLastValue(context),
            fieldExpired = isReferenceField.isFieldExpired(channel.lastEntryDate)
        )
        fieldState.value = ViewData.Ready(viewData)

    }

    // The Unit key makes this effect run once, when the composable enters the composition.
    LaunchedEffect(Unit,){
        prepare(field , context,channel, fieldState)
    }
    // Keyed on field and channel, so it runs on first composition and again whenever either
    // argument changes, refreshing the snapshot and expiry.
    LaunchedEffect(field, channel) {
        prepare(field , context,channel, fieldState,field)
    }


    Box(
        modifier = Modifier.clickable(
            onClick = {
                onClickField(channel, context, coroutineScope, field)
            },
            indication = null,
            interactionSource = remember { MutableInteractionSource() }
        ),
        contentAlignment = Alignment.TopStart
    ) {
        when(val state = fieldState.value){
            is ViewData.Pending -> {
                UbiRectangleHolder(modifier)
            }
            is ViewData.Error -> {
                UbiMessagePanel(message = state.error, type = MessageType.Error)
            }
            is ViewData.Ready -> {
                val data = state.data
                val fieldExpired = data.fieldExpired
                // The same 12% alpha onSurface colour is used for the bottom line and for the
                // vertical divider, so both match.
                val dividerColor = MaterialTheme.colors.onSurface.copy(alpha = 0.12f)

                // Both branches draw the same 1dp bottom line; an expired field also gets the
                // overlay colour at 20% alpha as a background behind its content.
                val boxModifier = if (fieldExpired) {
                    modifier
                        .background(UbiAppStyle.styleSheet.melroRioOverlayColor.copy(alpha = 0.2f))
                        .drawBehind {
                            // Runs from (0, height) to (width, height), which draws along the
                            // bottom edge of the cell.
                            drawLine(
                                color = dividerColor,
                                start = Offset(0f, size.height),
                                end = Offset(size.width, size.height),
                                strokeWidth = 1.dp.toPx()
                            )
                        }
                } else {
                    modifier.drawBehind {
                        drawLine(
                            color = dividerColor,
                            start = Offset(0f, size.height),
                            end = Offset(size.width, size.height),
                            strokeWidth = 1.dp.toPx()
                        )
                    }
                }
                Row(
                    modifier = boxModifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Spacer(modifier = Modifier.width(4.dp))
                    // The icon is drawn struck through when the snapshot marks the field as
                    // expired.
                    UbiChannelFieldViewSensorIcon(field = field, strikethrough = data.fieldExpired)
                    // The weighted spacer takes all free width, which pushes the value and unit to
                    // the end of the row.
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = data.lastValue,
                        style = TextStyle(fontSize = 16.sp),
                        textAlign = TextAlign.End
                    )
                    // The unit is shown only when the field has both a unit and a last value, so
                    // no unit appears without a number.
                    if (data.hasUnit && data.hasLastValue) {
                        field.unit.ComposeUIView(fontSize = 11f)
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                    // Vertical divider after each cell except every third one
                    if(checkNotDivisibleByThreeV2(index)){
                        // A 1dp-wide column that fills the row's height in the divider colour
                        // forms the vertical line on the right edge of the cell.
                        Row(modifier = Modifier
                            .width(1.dp)
                            .fillMaxHeight()
                            .background(dividerColor)) {
                            Text("")
                        }
                    }
                }
            }
        }

    }
}

/**
 * Uses a zero-based index. For example, index 0 gives 1 % 3 = 1 and returns true, while index 2
 * gives 3 % 3 = 0 and returns false. Cells 2, 5, 8 and so on, the last cell of each group of
 * three, get no divider.
 */
private fun checkNotDivisibleByThreeV2(index: Int): Boolean {
   return (index+1) %3 !=0
}

private fun onClickField(
    channel: UbiChannel,
    context: Context,
    coroutineScope: CoroutineScope,
    field: UbiChannelField
){
    // Expiry is checked again from channel.lastEntryDate at tap time rather than read from the
    // DataSheet snapshot.
    if(field.isFieldExpired(channel.lastEntryDate)){
        // The string resource and the label are read on the calling thread before the coroutine
        // starts; only the showSnack call runs on the IO dispatcher.
        val offline = context.getString(R.string.Field_Sensor_Offline)
        val label = field.computedLabel
        coroutineScope.launch(Dispatchers.IO) {
            UbiApp.singleton.dialogEventDispatcher.showSnack("$label: $offline")
        }
    }else{
        coroutineScope.launch(Dispatchers.IO) {
            // Here the description itself is built inside the IO coroutine, just before it is
            // passed to showSnack.
            val description = field.description(context)
            UbiApp.singleton.dialogEventDispatcher.showSnack(description)
        }
    }
}
