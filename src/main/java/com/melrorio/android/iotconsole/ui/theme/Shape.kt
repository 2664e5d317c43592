/*
 * Material shape set with 4dp rounded small and medium corners and square large corners.
 */
package com.melrorio.android.iotconsole.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Shapes
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

val shapes = Shapes(
    small = RoundedCornerShape(4.dp),
    medium = RoundedCornerShape(4.dp),
    large = RoundedCornerShape(0.dp)
)

/**
 * Getter ignores its Shapes receiver and builds a new 16dp shape on each access.
 */
val Shapes.ubiRoundedBox: Shape
    get() = RoundedCornerShape(16.dp)
