package com.melrorio.android.iotconsole.extensions

import androidx.compose.ui.graphics.Color

/**
 * Palette for numbered groups (e.g. safety-interlock groups); callers wrap the index around it.
 */
val sampleColors: List<Color> = listOf(
    Color(0xff1976d2),
    Color(0xfff57c00),
    Color(0xff388e3c),
    Color(0xff8e24aa)
)
