/*
 * Defines fixed Glance text styles for app widgets, each with its color wrapped in a
 * ColorProvider, plus one chart color. None of them depend on the light or dark selection that
 * UbiAppStyle tracks.
 */
package com.melrorio.android.iotconsole.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.glance.text.FontStyle
import androidx.glance.text.FontWeight
import androidx.glance.text.TextAlign
import androidx.glance.text.TextDecoration
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

object UbiAppWidgetStyle {
  /**
   * A white bold 16sp title sits above title2, a lighter-weight light-gray title at 12sp.
   */
  val title1 =
    TextStyle(
      color = ColorProvider(color = Color.White),
      fontSize = 16.sp,
      fontWeight = FontWeight.Bold,
      fontStyle = FontStyle.Normal
    )

  val title2 =
    TextStyle(
      color = ColorProvider(color = Color(color = 0xffd3d3d3)),
      fontSize = 12.sp,
      fontWeight = FontWeight.Normal,
      fontStyle = FontStyle.Normal
    )

  /**
   * body1 and body2 are identical except that body1 centers its text.
   */
  val body1 =
    TextStyle(
      color = ColorProvider(color = Color(color = 0xff444444)),
      fontSize = 16.sp,
      fontWeight = FontWeight.Normal,
      fontStyle = FontStyle.Normal,
      textAlign = TextAlign.Center
    )

  val body2 =
    TextStyle(
      color = ColorProvider(color = Color(color = 0xff444444)),
      fontSize = 16.sp,
      fontWeight = FontWeight.Normal,
      fontStyle = FontStyle.Normal
    )

  /**
   * Matches textStyleClickable in the style sheets in color, weight and underline, and adds an
   * explicit 16sp size.
   */
  val clickable =
    TextStyle(
      color = ColorProvider(color = Color(color = 0xff3880ff)),
      fontSize = 16.sp,
      fontWeight = FontWeight.Bold,
      textDecoration = TextDecoration.Underline
    )

  /**
   * A plain Color rather than a ColorProvider, with the same value as bottomBarSelectedColor in
   * both style sheets.
   */
  val chartPrimaryColor = Color(color = 0xff2b66b1)
}
