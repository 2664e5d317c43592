/*
 * Builds the signed-in chart-mode widget layout for one channel from a payload map. It has three
 * parts: a tappable header with avatar, name, status and last entry date, then a 4 dp divider in
 * the channel color, then a tappable row of up to three field cells. Every value is read from the
 * payload once at the top and shared by all three parts. Both tappable areas run
 * OnClickWidgetDetailAction with the same channel id. The field list decides whether the body
 * shows one centered placeholder cell or the three-slot row, where spacers fill unused slots so
 * each cell keeps a third of the width.
 */
package com.melrorio.android.iotconsole.widgets.modes.chart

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
import kotlin.math.min

@Composable
fun UbiAppWidgetChartModeUiAuthed(
    context: Context,
    modifier: GlanceModifier = GlanceModifier,
    payload: UbiAppWidgetPayload
) {

    // A missing id falls back to "N/A", and that same text is then sent as the channel id by both
    // click actions.
    val channelId = payload.get("CHANNEL_ID") ?: "N/A"
    val channelName = payload.get("CHANNEL_NAME") ?: "N/A"
    // The payload must hold an Int here, because it is later passed to getString as a string
    // resource id. A missing or non-Int value makes this cast throw, and the widget does not
    // render.
    val channelOnline = payload.getObject("CHANNEL_ONLINE") as Int
    // This may be null; it is handed to UbiAppWidgetUiChannelAvatar unchanged.
    val channelAvatar = payload.get("CHANNEL_AVATAR")
    val channelLastEntryDate = payload.get("CHANNEL_LAST_ENTRY_DATE")
    // This is a color resource id, not an ARGB value. It is resolved through
    // ContextCompat.getColor for the status text and passed to the Glance resource-id background
    // overload for the divider, and a missing value throws on the cast.
    val channelProminentColor = payload.getObject("CHANNEL_PROMINENT_COLOR") as Int

    Box(
        modifier = modifier.fillMaxSize()
    ) {

        // Stacks a fixed 48 dp header, a 4 dp divider and the chart body, which takes the
        // remaining height through defaultWeight.
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            horizontalAlignment = Alignment.Start
        ) {

            // Header
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(
                        imageProvider = ImageProvider(R.drawable.melrorio_widget_background_top),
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
                // The horizontal padding of 10 dp matches the chart body, so the avatar and field
                // cells line up on the left edge.
                Row(
                    modifier = GlanceModifier
                        .padding(horizontal = 10.dp, vertical = 0.dp)
                        .fillMaxSize(),
                    horizontalAlignment = Alignment.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Thumb nail
                    Box(
                        modifier = GlanceModifier.size(36.dp)
                    ) {
                        UbiAppWidgetUiChannelAvatar(avatar = channelAvatar)
                    }

                    // The 36 dp avatar plus this 12 dp gap leave the rest of the row to the
                    // weighted title column.
                    Spacer(modifier = GlanceModifier.size(12.dp))

                    // Title and Sub-title
                    Column(
                        modifier = GlanceModifier.defaultWeight()
                    ) {
                        Text(
                            modifier = GlanceModifier.fillMaxWidth(),
                            text = channelName,
                            style = UbiAppWidgetStyle.title1,
                            maxLines = 1
                        )

                        // The status line reads as the bracketed status followed by the date, for
                        // example "[status] date".
                        Row(
                            modifier = GlanceModifier.defaultWeight(),
                        ) {
                            // The status text is resolved here from the resource id carried in the
                            // payload.
                            val statusText = context.getString(channelOnline)
                            // getColor returns a packed ARGB Int, which is wrapped in a Compose
                            // Color so ColorProvider can use it in a Glance TextStyle.
                            val statusColor = Color(
                                ContextCompat.getColor(
                                    context,
                                    channelProminentColor
                                )
                            )

                            val statusStyle = TextStyle(
                                color = ColorProvider(statusColor),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                fontStyle = FontStyle.Normal
                            )

                            // The brackets keep the shared title2 style, so only the status
                            // between them takes the channel color in bold at 12 sp.
                            Text(
                                text = "[",
                                style = UbiAppWidgetStyle.title2,
                            )
                            // Status
                            Text(
                                modifier = GlanceModifier.fillMaxHeight(),
                                text = statusText,
                                style = statusStyle,
                                maxLines = 1
                            )

                            Text(
                                text = "]",
                                style = UbiAppWidgetStyle.title2,
                            )
                            // Last Entry Date
                            Spacer(modifier = GlanceModifier.size(6.dp))
                            // defaultWeight gives the date whatever width is left after the
                            // brackets and status, and maxLines = 1 keeps it to one line.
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

            // Line
            Box(
                modifier = GlanceModifier.fillMaxWidth().height(4.dp)
                    .background(channelProminentColor)
            ) {

            }

            // Charts
            Column(
                modifier = GlanceModifier
                    .padding(horizontal = 10.dp, vertical = 6.dp)
                    .fillMaxWidth()
                    .defaultWeight()
                    .background(
                        imageProvider = ImageProvider(R.drawable.melrorio_widget_background_bottom),
                        contentScale = ContentScale.FillBounds
                    )
                    .clickable(
                        actionRunCallback<OnClickWidgetDetailAction>(
                            parameters = actionParametersOf(OnClickWidgetDetailAction.paramKeyChannelId to channelId)
                        )
                    )
            ) {
                // A missing value or a non-JSONArray value becomes an empty array, which takes the
                // grid branch and draws three spacers.
                val fields: JSONArray =
                    payload.getObject("CHANNEL_FIELDS") as? JSONArray ?: JSONArray()

                // The worker's one "No Fields" placeholder gets its own centered row; a channel's
                // one real field, the three-slot grid.
                if (fields.length() == 1 && (fields[0] as JSONObject).optString("fieldName") == context.getString(R.string.Channel_NoFields)) {
                    // The check compares against the localized placeholder text, so it depends on
                    // the same string resource the producer used. Element 0 must be a JSONObject,
                    // or the cast throws.
                    Row(
                        modifier = GlanceModifier.fillMaxWidth().defaultWeight(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // "No Fields" placeholder, centered
                        UbiAppWidgetUiChannelFieldEmpty(
                            field = fields.get(0) as JSONObject,
                            modifier = GlanceModifier.defaultWeight()
                        )
                    }
                } else {
                    Row(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                        // One row of three columns caps the grid at three cells.
                        val maxUiColumns: Int = 1 * 3

                        // With five fields, min(3, 5) = 3, so only indices 0 to 2 are drawn and
                        // the rest are dropped. With two fields, only indices 0 and 1 are drawn.
                        for (i in 0..<min(maxUiColumns, fields.length()) step 1) {
                            // One weighted column per field
                            UbiAppWidgetUiChannelField(
                                field = fields.get(i) as JSONObject,
                                modifier = GlanceModifier.defaultWeight()
                            )
                        }

                        // This pads up to three weighted slots. For example, two fields give one
                        // spacer at index 2, zero fields give three spacers, and three or more
                        // fields give an empty range with no spacers.
                        for (i in fields.length()..<maxUiColumns step 1) {
                            // Empty filled-column
                            Spacer(modifier = GlanceModifier.defaultWeight())
                        }
                    }
                }
            }

        }

    }

}
