/*
 * Fixed theme colors as ARGB hex literals; the leading ff byte makes each one fully opaque.
 */
package com.melrorio.android.iotconsole.ui.theme

import androidx.compose.ui.graphics.Color

val colorPrimary = Color(0xff0078d7)
val colorPrimaryDark = Color(0xff000000)
val colorSecondary = Color(0xff6b6b6b)
val colorPrimaryText = Color(0xffffffff)
val colorPrimaryTextDark = Color(0xffffffff)
val colorBackgroundDark = Color(0xff0c0c0c)
val colorBackground = Color(0xfff8f8ff)
