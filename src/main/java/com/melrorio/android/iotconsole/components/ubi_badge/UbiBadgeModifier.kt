/*
 * Draws a numeric badge as an orange circle with the value in white monospace text. UbiBadgeView
 * renders the circle at a fixed size, and UbiBadgeModifier places it near a parent's top-right
 * corner by offsetting it. UbiBadge forwards its arguments to UbiBadgeModifier.
 */
package com.melrorio.android.iotconsole.components.ubi_badge

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun UbiBadgeView(value: Int, size: Dp = 24.dp) {
    // Badges of 24 dp or smaller get 11 sp text, so the default 24 dp badge uses 11 sp and a 32 dp
    // badge uses 13 sp.
    val fontSize = if (size <= 24.dp) 11.sp else 13.sp
    Box(
        modifier = Modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(size)
                .zIndex(1f)
                .background(Color(0xFFFFA500), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // maxLines = 1 keeps multi-digit values on one line inside the fixed-size circle.
            Text(
                text = value.toString(),
                color = Color.White,
                fontSize = fontSize,
                fontFamily = FontFamily.Monospace,
                maxLines = 1
            )
        }
    }
}

// Shows the badge at the top-right corner of a parent of the given width; hidden for a zero value or width.
@Composable
fun UbiBadgeModifier(value: Int, size: Dp, parentWidthDp: Dp = 0.dp) {
    if (value != 0 && parentWidthDp != 0.dp) {
        // For a 100 dp parent, the badge's left edge lands at x = 86 dp and 10 dp above the top,
        // so a 24 dp badge overhangs the right edge by 10 dp.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .offset(x = parentWidthDp - 14.dp, y = (-10).dp)
        ) {
            UbiBadgeView(value = value, size = size)
        }
    }
}

@Composable
fun UbiBadge(value: Int, parentWidthDp: Dp = 0.dp, size: Dp = 24.dp) {
    // The parameter order here differs from UbiBadgeModifier, and named arguments keep the two
    // matched.
    UbiBadgeModifier(value = value, size = size, parentWidthDp = parentWidthDp)
}
