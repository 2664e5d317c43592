/*
 * Draws an empty rounded box filled with the theme's element background colour at half opacity,
 * sized by the caller's modifier.
 */
package com.melrorio.android.iotconsole.components.ubi_shapes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

@Composable
fun UbiRectangleHolder(modifier: Modifier = Modifier){
    // Background comes before padding, so the fill covers the padding, and an unsized empty box
    // still shows at 4dp by 4dp.
    Box(
        modifier = modifier
            .background(color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor.copy(alpha = 0.5f), RoundedCornerShape(6.dp))
            .padding(2.dp)
    )
}
