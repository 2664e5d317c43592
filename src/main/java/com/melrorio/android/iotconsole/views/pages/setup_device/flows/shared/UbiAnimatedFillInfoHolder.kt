/*
 * Builds a decorative illustration for the Wi-Fi info setup step: a background picture with a
 * router group and a phone group layered on top. Each group is drawn centered over the background,
 * then moved with fixed dp offsets. The router group pairs the router image with the animated
 * ellipse. The phone group pairs the phone image with a small tinted Wi-Fi icon drawn by
 * WifiSignal. Every image has a null content description, so accessibility services treat the
 * whole picture as decoration.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows.shared

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.shapes.UbiAnimatedEllipse

@Composable
fun UbiAnimatedFillInfoHolder() {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = 0.dp
            )
    ) {

        // A Box draws its children in the order they are declared, so the background lies under
        // both groups. Offsets move only where a child is drawn, not the space it takes up, so the
        // background sets the height of the holder.
        Box(
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.img_fill_wifi_info_bg),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .padding(horizontal = 16.dp)
            )//bg

            // Offsets add up through nesting. The router image lands at (-40-24, -28+15) = (-64,
            // -13) dp from the center, and the ellipse box lands at (-40, -8) dp.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .offset(
                        x = (-40).dp,
                        y = (-28).dp
                    )
            ) {
                Image(
                    painter = painterResource(id = R.drawable.img_fill_wifi_info_router),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .offset(
                            x = (-24).dp,
                            y = 15.dp
                        )
                        .size(100.dp)
                )//router

                // Both this box and the router image are 100dp. This box sits 24dp right of the
                // router image and 5dp below it, and UbiAnimatedEllipse is pinned to its top-left
                // corner.
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier
                        .offset(
                            x = 0.dp,
                            y = 20.dp
                        )
                        .size(100.dp)
                ) {
                    UbiAnimatedEllipse()
                }//ellipse
            }//router rect

            // The size is applied before the offset. The 60dp box is measured first, then drawn
            // 68dp right and 12dp down from the center, on the side opposite the router.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(60.dp)
                    .offset(
                        x = (68.dp),
                        y = 12.dp
                    )
            ) {
                Image(
                    painter = painterResource(id = R.drawable.img_fill_wifi_info_mobile),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                )//mobile phone

                // The outer box centers this 20dp box on the phone and then lifts it 2dp. Inside
                // it, TopStart pins WifiSignal.
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier
                        .size(20.dp)
                        .offset(
                            y = (-2).dp
                        )
                ) {
                    WifiSignal()
                }
            }//mobile rect
        }
    }
}

/**
 * The icon fills whatever box the caller gives it, so that box sets its size. Its color comes from
 * the melroRioBlueColor resource through a tint filter.
 */
@Composable
fun WifiSignal() {
    Image(
        painter = painterResource(id = R.drawable.wifi),
        contentDescription = null,
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(
            colorResource(id = R.color.melroRioBlueColor)
        ),
        modifier = Modifier.fillMaxSize()
    )
}
