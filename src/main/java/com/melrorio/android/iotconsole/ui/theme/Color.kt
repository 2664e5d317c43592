package com.melrorio.android.iotconsole.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB; the leading ff keeps each color fully opaque.
 */
val ColorPrimary = Color(0xff0078d7)
val ColorPrimaryDark = Color(0xff000000)
val ColorSecondary = Color(0xff6b6b6b)
val ColorPrimaryText = Color(0xffffffff)
val ColorPrimaryTextDark = Color(0xffffffff)
val ColorBackgroundDark = Color(0xff0c0c0c)
val ColorBackground = Color(0xfff8f8ff)
