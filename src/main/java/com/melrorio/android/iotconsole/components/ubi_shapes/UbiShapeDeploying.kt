/*
 * Draws an animated deploying diagram: app, device and server icons joined by two wires, sized to
 * the largest 1.6:1 area that fits the space. UbiShapeDeploying measures that area with
 * computeWidth and computeHeight in pixels, derives every icon and wire size and offset from it,
 * and passes them to WireLeft, WireRight and the three icon composables, which convert them
 * through toDp. Everything sits in a center-aligned Box, so each offset is measured from the
 * center. The app flag drives only the left wire's motion, and the server flag only the right
 * wire's.
 */
package com.melrorio.android.iotconsole.components.ubi_shapes

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.extensions.toDp

@Composable
fun UbiShapeDeploying(
    animateAppToDevice: Boolean,
    animateServerToDevice: Boolean,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Transparent),
        contentAlignment = Alignment.Center
    ) {
        BoxWithConstraints(
            Modifier
                .fillMaxSize(),
            Alignment.Center,
            propagateMinConstraints = false
        ) {
            // 1f / 0.625f is 1.6, so the pair is the largest 1.6:1 box inside maxWidth by
            // minHeight; for 1000x500 px it gives 800x500, and for 800x800 px it gives 800x500.
            val anchorWidth = computeWidth(1f / 0.625f, this.constraints.maxWidth, this.constraints.minHeight)
            val anchorHeight = computeHeight(1f / 0.625f, this.constraints.maxWidth, this.constraints.minHeight)

            val iconWidth = anchorWidth * 0.3f
            val iconHeight = anchorHeight * 0.3f

            // With an 800x500 anchor, icons are 240x150 and the server is at (264, 80). The app
            // mirrors it at (-264, 80), and the device is centered above at (0, -85).
            val serverIconX = anchorWidth * 0.33f
            val serverIconY = anchorHeight * 0.16f
            val devicIconX = 0f
            val deviceIconY = anchorHeight * 0.17f * -1
            val appIconX = serverIconX * -1
            val appIconY = serverIconY

            // These values give the left wire's size and its offset from the center; WireLeft then
            // rotates that box by -35 degrees.
            val leftWireWidth = anchorWidth * 0.19f
            val leftWireHeight = anchorHeight * 0.1f
            val leftWireX = anchorWidth * 0.28f * -1
            val leftWireY = anchorHeight * 0.15f

            val rightWireWidth = anchorWidth * 0.8f
            val rightWireX = anchorWidth * 0.15f
            val rightWireY = anchorHeight * 0.01f * -1

            Box(
                Modifier
                    .fillMaxSize(),
                Alignment.Center
            ) {
                //left wires
                WireLeft(
                    animateAppToDevice,
                    leftWireWidth,
                    leftWireHeight,
                    leftWireX,
                    leftWireY
                )
                //right wires
                WireRight(
                    animateServerToDevice, Modifier
                        .width(toDp(rightWireWidth))
                        .height(toDp(leftWireHeight))
                        .offset(x = (toDp(rightWireX)), y = toDp(rightWireY))
                        .graphicsLayer(rotationZ = 30f)
                )
                //app-icon
                AppIcon(appIconX, appIconY, iconWidth, iconHeight)
                //device-icon
                DeviceIcon(devicIconX, deviceIconY, iconWidth, iconHeight)
                //server-icon
                ServerIcon(serverIconX, serverIconY, iconWidth, iconHeight)
            }
        }

    }


}

/**
 * Two animateFloatAsState values start at their first target, so nothing moves until
 * animateAppToDevice changes. From then on, the infinite reverse spec swings each value between
 * where it was and the new target. After turning true, the position swings 0.1 to 0.4 and the end
 * swings 0.355 to 0.0, as fractions of leftWireWidth: with a 152 px wire, that is 15.2 to 60.8 px
 * and 54 to 0 px.
 */
@Composable
fun WireLeft(
    animateAppToDevice: Boolean,
    leftWireWidth: Float,
    leftWireHeight: Float,
    leftWireX: Float,
    leftWireY: Float
) {
    //left wire animation
    val wireLeftPosition by animateFloatAsState(
        targetValue = if (animateAppToDevice) 0.4f else 0.1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = ""
    )

    //left wire animation
    val wireLeftEnd by animateFloatAsState(
        targetValue = if (animateAppToDevice) 0.0f else 0.355f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = ""
    )
    // Offset and size are applied before the rotation, so the box is placed by the center-based
    // offset and then turned -35 degrees about its own center.
    Box(
        modifier = Modifier
            .offset(x = toDp(leftWireX), y = toDp(leftWireY))
            .size(width = toDp(leftWireWidth), height = toDp(leftWireHeight))
            .graphicsLayer(rotationZ = -35f),
        contentAlignment = Alignment.TopStart
    ) {

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            Image(
                painterResource(R.drawable.img_deploying_wire_left), null, Modifier.offset(
                    x = toDp(wireLeftPosition * leftWireWidth)
                )
            )
            // scale(-1) flips this copy on both axes, so it is the same drawable turned 180
            // degrees, slid by wireLeftEnd instead of wireLeftPosition.
            Image(
                painterResource(R.drawable.img_deploying_wire_left), null,
                Modifier
                    .offset(x = toDp(wireLeftEnd * leftWireWidth))
                    .scale(-1.0f)
            )
        }
    }
}

/**
 * The wire image moves sideways inside a clipped box of the size the caller's modifier sets, and a
 * coroutine in LaunchedEffect writes the shift rather than an animated state.
 */
@Composable
fun WireRight(animateServerToDevice: Boolean, modifier: Modifier = Modifier) {
    // The shift is a fraction of the width. It survives recomposition and is read only inside the
    // offset lambda below.
    var wireRightPosition by remember {
        mutableStateOf(0.0f)
    }
    BoxWithConstraints(modifier) {
        val wireRightPositionEnd = 0.06f
        val width = this.constraints.maxWidth.toFloat()
        val height = this.constraints.maxHeight.toFloat()

        // Clipping to the measured size hides the part of the image that the shift pushes outside
        // the wire's bounds.
        Column(
            Modifier
                .width(toDp(1.0f * width))
                .height(toDp(height))
                .clipToBounds(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Box(
                Modifier
                    .fillMaxWidth()
                    .offset {
                        // The lambda form of offset reads wireRightPosition during placement, so
                        // each animation frame moves the image again without a full recomposition.
                        // At a 640 px width the largest shift is 0.06 * 640, or about 38 px, which
                        // the 10% extra image width (64 px) still covers.
                        IntOffset((wireRightPosition * width).toInt(), 0)
                    },
                contentAlignment = Alignment.TopStart
            ) {
                //right wire
                Image(
                    painterResource(R.drawable.img_deploying_wire_right), null,
                    Modifier.requiredWidth(toDp(1.1f * width))
                )
            }

        }


        // The effect restarts whenever the flag changes, which cancels the running animate call.
        // When the flag is false nothing runs, so wireRightPosition keeps its last value.
        LaunchedEffect(animateServerToDevice) {
            if (animateServerToDevice) {
                // animate suspends for as long as the effect runs, bouncing 0 to 0.06 every 500 ms
                // and storing each frame in wireRightPosition.
                animate(
                    initialValue = 0f,
                    targetValue = wireRightPositionEnd,
                    animationSpec = infiniteRepeatable(
                        tween(durationMillis = 500, easing = LinearEasing),
                        repeatMode = RepeatMode.Reverse
                    )
                ) { value: Float, _: Float ->
                    wireRightPosition = value
                }
            }
        }
    }
}

/**
 * The same pattern holds for each icon: an offset from the parent's center in pixels, then a fixed
 * size, both passed through toDp.
 */
@Composable
fun AppIcon(appIconX: Float, appIconY: Float, iconWidth: Float, iconHeight: Float) {
    Image(
        painterResource(R.drawable.img_deploying_app), null,
        Modifier
            .offset(
                x = (toDp(appIconX)),
                y = (toDp(appIconY))
            )
            .size(width = toDp(iconWidth), height = toDp(iconHeight))
    )
}
@Composable
fun DeviceIcon(deviceIconX: Float, deviceIconY: Float, iconWidth: Float, iconHeight: Float) {
    Image(
        painterResource(R.drawable.img_deploying_device), null,
        Modifier
            .offset(
                x = (toDp(deviceIconX)),
                y = (toDp(deviceIconY))
            )
            .size(width = toDp(iconWidth), height = toDp(iconHeight))
    )
}
@Composable
fun ServerIcon(serverIconX: Float, serverIconY: Float, iconWidth: Float, iconHeight: Float) {
    Image(
        painterResource(R.drawable.img_deploying_server), null,
        Modifier
            .offset(
                x = (toDp(serverIconX)),
                y = (toDp(serverIconY))
            )
            .size(width = toDp(iconWidth), height = toDp(iconHeight))
    )
}



/**
 * Returns the smaller of minHeight and maxWidth / targetRatio. For maxWidth 1000, minHeight 500
 * and ratio 1.6, 625 exceeds 500, so it returns 500.
 */
private fun computeHeight(targetRatio: Float, maxWidth: Int, minHeight: Int): Float {
    val computedHeight = minHeight.toFloat()
    val ratioHeight = maxWidth.toFloat() / targetRatio

    return if (computedHeight > ratioHeight) {
        ratioHeight
    } else computedHeight
}

/**
 * Returns the smaller of maxWidth and minHeight * targetRatio. For maxWidth 1000, minHeight 500
 * and ratio 1.6, 1000 exceeds 800, so it returns 800, matching computeHeight's 500.
 */
private fun computeWidth(targetRatio: Float, maxWidth: Int, minHeight: Int): Float {
    val ratioWidth = minHeight.toFloat() * targetRatio
    val computedWidth = maxWidth.toFloat()

    return if (computedWidth > ratioWidth) {
        ratioWidth
    } else computedWidth
}
