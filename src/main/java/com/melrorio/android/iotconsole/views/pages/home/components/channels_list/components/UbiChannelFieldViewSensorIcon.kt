/*
 * Draws a field's sensor icon in a square of iconSize, layering up to three icons in one Box: the
 * field's own icon, an optional disconnect mark, and a trend arrow from the field's last value. A
 * remembered ViewData state starts Pending, which shows a placeholder. A LaunchedEffect then fills
 * it with a Ready sheet built from the field, and the Ready branch draws the layers.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_shapes.UbiRectangleHolder
import com.melrorio.android.iotconsole.entities.channel.UbiChannelLastValue
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.icon
import com.melrorio.android.iotconsole.extensions.ViewData

@Composable
fun UbiChannelFieldViewSensorIcon(field: UbiChannelField, iconSize: Dp = 18.dp, strikethrough: Boolean = false) {
    // Holds the drawable resource id and the last value together. Being local, it is visible only
    // inside this composable.
    data class DataSheet(val icon: Int, val lastValue: UbiChannelLastValue?)

    // remember keeps the state across recompositions. Because it starts Pending, the first frame
    // shows the placeholder until the effect has run.
    val data = remember { mutableStateOf<ViewData<DataSheet>>(ViewData.Pending) }

    // Builds the sheet from the given field, falling back to the composable's field
    fun prepare(campaignField: UbiChannelField? = null) {
        val theField = campaignField ?: field
        val icon = theField.icon
        data.value = ViewData.Ready(DataSheet(icon, theField.lastValue))
    }

    // Keyed on field, so the sheet is rebuilt whenever a different field is passed. iconSize and
    // strikethrough are read directly during composition and need no rebuild.
    LaunchedEffect(field) {
        prepare(field)
    }

    Box(
        modifier = Modifier.size(iconSize),
        contentAlignment = Alignment.TopStart
    ) {
        when(val state = data.value) {
            is ViewData.Pending -> UbiRectangleHolder()
            is ViewData.Error -> UbiMessagePanel(message = state.error, type = MessageType.Error)
            is ViewData.Ready -> {
                // 0 is never a valid Android resource id, so it is taken to mean the field has no
                // icon. Skipping it avoids calling painterResource with it.
                if (state.data.icon != 0) {
                    Icon(
                        painter = painterResource(state.data.icon),
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = colorResource(R.color.melroRioMutedColor)
                    )
                }
                // Drawn after the field icon at the same size and TopStart corner, so the
                // disconnect mark sits on top of it.
                if (strikethrough) {
                    Icon(
                        painter = painterResource(R.drawable.disconnect),
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = colorResource(R.color.melroRioAccentColor)
                    )
                }
                // A null last value draws no arrow. isUpper is tested first, so if both flags are
                // true only the up arrow shows.
                state.data.lastValue?.let { lastValue ->
                    when {
                        // The 12dp arrow is offset 14dp right. With the default 18dp box it spans
                        // x 14 to 26, overhanging the right edge by 8dp.
                        lastValue.isUpper -> Icon(
                            painter = painterResource(R.drawable.glanceview_channelfieldcellview_arrowtriangle_up_fill),
                            contentDescription = null,
                            modifier = Modifier.size(12.dp).offset(x = 14.dp, y = 10.dp),
                            tint = colorResource(R.color.colorArrowUp)
                        )
                        lastValue.isLower -> Icon(
                            painter = painterResource(R.drawable.glanceview_channelfieldcellview_arrowtriangle_down_fill),
                            contentDescription = null,
                            modifier = Modifier.size(12.dp).offset(x = 14.dp, y = 10.dp),
                            tint = colorResource(R.color.colorArrowDown)
                        )
                    }
                }
            }
        }
    }
}
