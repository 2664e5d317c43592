/*
 * Draws the signed-in 3x3 icon layout of a Glance app widget from one channel's payload. At the
 * top is a 48dp clickable header with the avatar, the name, a bracketed online label tinted with
 * the channel's prominent color, and the last entry date. Below it sit a 4dp strip in that color
 * and a clickable body that lays the channel's fields out as a grid of up to three rows of three
 * cells. The payload is read once at the top and its values flow down into each part. Both
 * clickable areas run OnClickWidgetDetailAction with the same channel id, so a tap anywhere
 * outside the strip leads to the same place.
 */
package com.melrorio.android.iotconsole.widgets.modes.icon3x3

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontStyle
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppWidgetStyle
import com.melrorio.android.iotconsole.widgets.components.UbiAppWidgetUiChannelField
import com.melrorio.android.iotconsole.widgets.components.UbiAppWidgetUiChannelFieldEmpty
import com.melrorio.android.iotconsole.widgets.utils.OnClickWidgetDetailAction
import com.melrorio.android.iotconsole.widgets.utils.UbiAppWidgetPayload
import com.melrorio.android.iotconsole.widgets.utils.UbiAppWidgetUiChannelAvatar
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun UbiAppWidgetIcon3x3ModeUiAuthed(
    context: Context,
    modifier: GlanceModifier = GlanceModifier,
    payload: UbiAppWidgetPayload,
) {
    // A missing id or name falls back to "N/A", so the click actions then carry "N/A" as their
    // channel id.
    val channelId = payload.get("CHANNEL_ID") ?: "N/A"
    val channelName = payload.get("CHANNEL_NAME") ?: "N/A"
    // The unchecked Int casts need the payload to hold an Int under both keys, or building the
    // widget throws. This value is later resolved as a string resource id, and
    // CHANNEL_PROMINENT_COLOR as a color resource id.
    val channelOnline = payload.getObject("CHANNEL_ONLINE") as Int
    val channelAvatar = payload.get("CHANNEL_AVATAR")
    // This may be null. It is only rendered through toString at the end of the header, where null
    // shows as the text "null".
    val channelLastEntryDate = payload.get("CHANNEL_LAST_ENTRY_DATE")
    val channelProminentColor = payload.getObject("CHANNEL_PROMINENT_COLOR") as Int

    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            horizontalAlignment = Alignment.Start
        ) {

            // The header has a fixed 48dp height. Its background image is stretched with
            // FillBounds to whatever width the widget has.
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(
                        imageProvider = ImageProvider(resId = R.drawable.melrorio_widget_background_top),
                        contentScale = ContentScale.FillBounds
                    )
                    .clickable(
                        actionRunCallback<OnClickWidgetDetailAction>(
                            parameters = actionParametersOf(
                                OnClickWidgetDetailAction.paramKeyChannelId to channelId
                            )
                        )
                    )
            ) {
                Row(
                    modifier = GlanceModifier.padding(horizontal = 10.dp, vertical = 0.dp)
                        .fillMaxSize(),
                    horizontalAlignment = Alignment.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    Box(modifier = GlanceModifier.size(36.dp)) {
                        UbiAppWidgetUiChannelAvatar(
                            avatar = channelAvatar,
                        )
                    }

                    Spacer(modifier = GlanceModifier.size(12.dp))

                    // The weight gives this column all the row width left after the 36dp avatar,
                    // the 12dp spacer and the 10dp padding on each side.
                    Column(modifier = GlanceModifier.defaultWeight()) {
                        Text(
                            modifier = GlanceModifier.fillMaxWidth(),
                            text = channelName,
                            style = UbiAppWidgetStyle.title1,
                            maxLines = 1
                        )
                        Row(modifier = GlanceModifier.defaultWeight()) {
                            // Both payload ints are resolved against the widget's context here. An
                            // id that isn't a valid string or color resource throws at this point.
                            val online = context.getString(channelOnline)
                            val prominent = Color(
                                ContextCompat.getColor(
                                    context,
                                    channelProminentColor
                                )
                            )
                            // The brackets use the header's title2 style. Only the status text
                            // between them gets the bold 12sp style in the prominent color.
                            Text(
                                text = "[",
                                style = UbiAppWidgetStyle.title2
                            )
                            Text(
                                modifier = GlanceModifier.fillMaxHeight(),
                                text = online,
                                style = TextStyle(
                                    color = ColorProvider(prominent),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontStyle = FontStyle.Normal
                                ),
                                maxLines = 1
                            )
                            Text(
                                text = "]",
                                style = UbiAppWidgetStyle.title2
                            )
                            Spacer(modifier = GlanceModifier.size(6.dp))
                            // The date takes the rest of the row after the status and the 6dp gap,
                            // and is cut to one line.
                            Text(
                                modifier = GlanceModifier.defaultWeight(),
                                text = channelLastEntryDate.toString(),
                                style = UbiAppWidgetStyle.title2,
                                maxLines = 1
                            )
                        }
                    }
                }
            }

            // The strip gets the raw color resource id, so it shows the same color as the status
            // text without going through ContextCompat.
            Box(
                modifier = GlanceModifier.fillMaxWidth()
                    .height(4.dp)
                    .background(channelProminentColor)
            ) {

            }

            // The weight makes the body fill all the height left below the 48dp header and the 4dp
            // strip.
            Column(
                modifier = GlanceModifier.padding(horizontal = 10.dp, vertical = 6.dp)
                    .fillMaxWidth()
                    .defaultWeight()
                    .background(
                        imageProvider = ImageProvider(resId = R.drawable.melrorio_widget_background_bottom),
                        contentScale = ContentScale.FillBounds
                    )
                    .clickable(
                        actionRunCallback<OnClickWidgetDetailAction>(
                            parameters = actionParametersOf(
                                OnClickWidgetDetailAction.paramKeyChannelId to channelId
                            )
                        )
                    )
            ) {

                val lineCount = 3
                val maxLineItemCount = 3

                val channelFields = payload.getObject("CHANNEL_FIELDS")
                // Anything that isn't a JSONArray, including a missing key, becomes an empty
                // array. The grid branch then draws only spacers.
                val channels = channelFields as? JSONArray ?: JSONArray()
                // The worker's one "No Fields" placeholder gets the centered
                // UbiAppWidgetUiChannelFieldEmpty layout; a channel's one real field, the grid.
                if (channels.length() == 1 && (channels[0] as JSONObject).optString("fieldName") == context.getString(R.string.Channel_NoFields)) {
                    // The single placeholder field is centered in one row that takes the body's
                    // full height, instead of sitting in the first grid cell.
                    Row(
                        modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        UbiAppWidgetUiChannelFieldEmpty(
                            modifier = GlanceModifier.defaultWeight(),
                            field = channels[0] as JSONObject,
                        )
                    }
                } else {
                    // linear rows.
                    for (lineNumber in 0 until lineCount) {
                        // dataCount caps this row's exclusive end index at the number of fields.
                        // For example, with 5 fields, row 0 shows items 0 to 2 with no spacers.
                        // Row 1 shows items 3 and 4 plus one spacer for index 5.
                        val currentLine = lineNumber + 1
                        // end index (exclusive) of the items in current line
                        val dataCount =
                            kotlin.math.min(currentLine * maxLineItemCount, channels.length())
                        // All rows share the body height equally through defaultWeight, even rows
                        // that hold only spacers.
                        Row(
                            modifier = GlanceModifier.fillMaxWidth().defaultWeight()
                        ) {
                            // fill data item
                            for (i in lineNumber * maxLineItemCount until dataCount) {
                                // Each entry is cast to JSONObject, so a non-object element in the
                                // array throws. Any fields past index 8 are never drawn.
                                UbiAppWidgetUiChannelField(
                                    modifier = GlanceModifier.defaultWeight(),
                                    field = channels[i] as JSONObject
                                )
                            }
                            // fill placeholder item if necessary
                            for (i in dataCount until currentLine * maxLineItemCount) {
                                // The spacers take the empty cells' weight so that real cells keep
                                // the same width as in a full row.
                                Spacer(modifier = GlanceModifier.defaultWeight())
                            }
                        }
                    }
                }
            }
        }
    }
}
