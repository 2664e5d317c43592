/*
 * Sets the app typography by overriding only body1 with a 16sp, normal-weight, default-family
 * style, so every other Typography slot keeps its Material default.
 */
package com.melrorio.android.iotconsole.ui.theme

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private val style =
  TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default)

// Set of Material typography styles to start with
val typography = Typography(body1 = style)
