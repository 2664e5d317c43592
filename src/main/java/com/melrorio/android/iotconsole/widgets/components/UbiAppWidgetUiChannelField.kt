/*
 * Renders one data field of a Glance app widget from a JSONObject, in two forms.
 * UbiAppWidgetUiChannelField shows a large value with an optional unit in an upper half and a
 * small icon with the field name in a lower half. UbiAppWidgetUiChannelFieldEmpty shows only the
 * name, centred. Both read their strings through tryGet, and any non-String entry falls back to an
 * empty string, except the icon.
 */
package com.melrorio.android.iotconsole.widgets.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontStyle
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.ui.theme.UbiAppWidgetStyle
import org.json.JSONObject

@Composable
fun UbiAppWidgetUiChannelField(field: JSONObject, modifier: GlanceModifier = GlanceModifier) {
    // fieldIconImage must be a String holding a decimal integer, passed to ImageProvider as a
    // drawable resource id. A non-String value makes the !! throw, and text such as "abc" makes
    // toInt throw.
    val icon = (field.tryGet("fieldIconImage") as? String)?.toInt()!!
    val value = (field.tryGet("fieldValue") as? String) ?: ""
    val unit = (field.tryGet("fieldUnit") as? String) ?: ""
    val name = (field.tryGet("fieldName") as? String) ?: ""
    // The caller's modifier is applied first, so the caller sets the width while this Box adds 2dp
    // on each side and takes the full height.
    Box(modifier = modifier.padding(horizontal = 2.dp).fillMaxHeight()) {
        // Both children use defaultWeight, so the height is split evenly. The value row sits
        // bottom-aligned on the midline and the name row hangs top-aligned just below it.
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 第一行
            Row(
                modifier = GlanceModifier.defaultWeight(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalAlignment = Alignment.Bottom
            ) {
                // maxLines = 1 keeps a long value from wrapping and growing the upper half of the
                // field.
                Text(
                    text = value,
                    style = TextStyle(
                        color = ColorProvider(Color(0xff0078D7)),
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Normal,
                        fontStyle = FontStyle.Normal
                    ),
                    maxLines = 1
                )

                // A missing or non-String unit arrives here as "", so no unit column is built and
                // the value is centred alone.
                if (unit != "") {
                    // Bottom alignment inside a fixed 20dp height keeps the 10sp unit low, beside
                    // the base of the 26sp value rather than centred against it.
                    Column(
                        modifier = GlanceModifier.padding(start = 4.dp).height(20.dp).defaultWeight(),
                        verticalAlignment = Alignment.Bottom,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = unit,
                            style = TextStyle(
                                color = ColorProvider(Color(0xff6B6B6B)),
                                fontSize = 10.sp,
                                textAlign = TextAlign.Start
                            ),
                            maxLines = 1
                        )
                    }
                }
            }
            // 第二行
            Column(
                modifier = GlanceModifier.defaultWeight(),
                verticalAlignment = Alignment.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null contentDescription leaves the icon unannounced, so screen readers
                    // rely on the name text that follows.
                    Image(provider = ImageProvider(icon), contentDescription = null, modifier = GlanceModifier.size(12.dp), contentScale = ContentScale.Fit)
                    Text(
                        text = name, modifier = GlanceModifier.padding(start = 2.dp), style = TextStyle(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            fontStyle = FontStyle.Normal
                        ), maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Only fieldName is read, so this form needs no icon id and cannot fail the way the full field can
 * when the icon entry is bad.
 */
@Composable
fun UbiAppWidgetUiChannelFieldEmpty(field: JSONObject, modifier: GlanceModifier = GlanceModifier) {
    val name = (field.tryGet("fieldName") as? String) ?: ""
    Box(modifier = modifier.padding(horizontal = 2.dp).fillMaxHeight()) {
        Row(
            modifier = GlanceModifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = GlanceModifier.defaultWeight(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The theme's body2 style is copied at 18sp, larger than the 12sp name in the full
                // field, because here the name fills the whole slot.
                Text(
                    text = name, style = UbiAppWidgetStyle.body2.copy(fontSize = 18.sp, fontWeight = FontWeight.Normal, textAlign = TextAlign.Start), maxLines = 1
                )
            }
        }
    }
}
