/*
 * Shows a map-picker web page in a bottom-anchored dialog, plus a separate full-screen loading
 * screen with a flipping logo. UbiMapPickerProviderPanel builds the page address from the server
 * region and the channel's stored coordinates. It passes that address and a marker state to
 * UbiWebViewV3, and the private TitleBar reads the same marker state when Submit is pressed, so
 * the web view and the submit button share one MutableState<LatLng>. LoadingDialog draws nothing
 * unless isDisplayed is true.
 */
package com.melrorio.android.iotconsole.components.ubi_map_picker_provider

import android.view.Gravity
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewV3
import com.melrorio.android.iotconsole.components.ubi_web_view.ubi_h5_engine.UbiH5State
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.base.LatLng
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Both coordinate states start at LatLng.zero, so the first address is built with the zero
 * position. It is replaced once the launched effect has copied in the channel's coordinates.
 */
@Composable
fun UbiMapPickerProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    title: String?,
    channel: UbiChannel,
    onSubmit: (LatLng) -> Unit,
) {
    val context = LocalContext.current
    val animateTrigger = remember { mutableStateOf(false) }
    // latLng only feeds the address, while latLngMarker is handed to the web view and read on
    // submit.
    val latLng = remember { mutableStateOf(LatLng.zero) }
    val latLngMarker = remember { mutableStateOf(LatLng.zero) }
    val h5State = remember { UbiH5State() }

    // Recomputed on every recomposition from the current server; only a China-region server
    // selects "tianditu", and the value only fills the from parameter.
    val serverPathFlag =
        if (UbiServer.current(context).isRegionChina()) "tianditu" else "google"

    val urlString = remember {
        mutableStateOf(
            "https://app-h5.example/map-picker/map.html?from=$serverPathFlag&lat=${latLng.value.latitude}&lng=${latLng.value.longitude}"
        )
    }

    // Keyed on Unit, so it runs once each time the panel enters composition. The coordinates are
    // written into the existing LatLng objects, so those writes do not notify Compose. The later
    // assignment to urlString is what pushes the new address out. A null longitude or latitude
    // leaves that coordinate at its starting value; for example, latitude 31.2 with a null
    // longitude gives lat=31.2 and the zero longitude.
    LaunchedEffect(Unit) {
        launch {
            animateTrigger.value = true

            channel.longitude?.let {
                latLng.value.longitude = it
                latLngMarker.value.longitude = it
            }
            channel.latitude?.let {
                latLng.value.latitude = it
                latLngMarker.value.latitude = it
            }

            urlString.value =
                "https://app-h5.example/map-picker/map.html?from=$serverPathFlag&lat=${latLng.value.latitude}&lng=${latLng.value.longitude}"
        }
    }

    val cScope = rememberCoroutineScope()

    // Runs onClickDismiss inside a coroutine on the remembered scope instead of calling it
    // directly from the dismiss request; the returned Deferred is not kept.
    fun onClickDismissWithAnim() {
        cScope.async {
            onClickDismiss()
        }
    }

    // Back press always dismisses, an outside tap dismisses only when dismissOnClickOutside is
    // true, and usePlatformDefaultWidth = false lets the panel span the full width.
    Dialog(
        onDismissRequest = {
            onClickDismissWithAnim()
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false,
        ),
    ) {
        val v = LocalView.current
        // The cast throws if the view's parent is not a DialogWindowProvider. Bottom gravity pins
        // the window to the lower edge, which together with the top-only rounded corners gives a
        // bottom-sheet look.
        val parentView = v.parent as DialogWindowProvider
        parentView.window.setGravity(Gravity.BOTTOM)

        // The panel height is 70% of the screen height, truncated; for example, 731 dp gives
        // 511.7, which becomes 511 dp.
        val screenHeight = LocalConfiguration.current.screenHeightDp

        Column(
            Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colors.background,
                    RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
                .height((screenHeight * 0.7).toInt().dp),
            verticalArrangement = Arrangement.Bottom,
        ) {
            Column(Modifier.fillMaxSize()) {
                // TitleBar receives the plain onClickDismiss, not the coroutine wrapper, so drag
                // and divider dismissals call it directly. A null title is shown as empty text.
                TitleBar(
                    onClickDismiss = onClickDismiss,
                    onSubmit = onSubmit,
                    latLngMarker,
                    title ?: "",
                )
                Box(Modifier.fillMaxSize()) {
                    // urlString is passed as a state object so the effect's later assignment
                    // reaches the web view. latLngMarker is the same state the Submit button
                    // reads.
                    UbiWebViewV3(initString = urlString, h5State = h5State, {}, {}, latLngMarker)
                }
            }
        }
    }
}

@Composable
fun LoadingDialog(isDisplayed: Boolean) {
    // When false, nothing is composed and the transition is dropped, so the animation starts again
    // from 1 on the next show.
    if (isDisplayed) {
        val infiniteTransition = rememberInfiniteTransition(label = "")
        // The scale runs linearly from 1 to -1 over 2000 ms and then back. Because only scaleX
        // uses it, the logo narrows to zero width at 1 s, is fully mirrored at 2 s, and then
        // returns, giving one flip and back every 4 s.
        val scale by infiniteTransition.animateFloat(
            initialValue = 1.0f,
            targetValue = -1.0f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 2000,
                    easing = LinearEasing,
                ),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "",
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colors.background),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(id = R.drawable.melrorio_logo),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .size(100.dp)
                    .graphicsLayer(scaleX = scale)
            )
            Text(
                text = stringResource(R.string.Loading),
                fontSize = 16.sp,
            )
        }

    }
}

@Composable
private fun TitleBar(
    onClickDismiss: () -> Unit,
    onSubmit: (LatLng) -> Unit,
    latLngMarker: MutableState<LatLng>,
    title: String,
) {
    // The trailing lambda given to UbiRoundDivider also calls onClickDismiss; when it fires is
    // decided by UbiRoundDivider.
    UbiRoundDivider(
        mode = UbiRoundDividerMode.WithTitle,
        title = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.melroRioPrimaryColor))
                    .padding(horizontal = 8.dp)
                    .pointerInput(Unit) {
                        // a downward drag on the title bar closes the panel
                        detectVerticalDragGestures { _, dragAmount ->
                            if (dragAmount > 0) {
                                // The drag callback runs for every move event, so one downward
                                // drag can call onClickDismiss several times; upward or zero
                                // movement is ignored.
                                onClickDismiss()
                            }
                        }
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colors.primaryVariant,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
                // The weighted spacer takes the remaining width, pushing Submit to the right edge
                // while the title stays on one line with an ellipsis.
                Spacer(modifier = Modifier.weight(1f))
                // Passes whatever LatLng the marker state holds at the moment of the tap.
                TextButton(onClick = {
                    onSubmit(latLngMarker.value)
                }) {
                    Text(text = stringResource(R.string.Submit))
                }
            }
        },
    ) {
        onClickDismiss()
    }
}
