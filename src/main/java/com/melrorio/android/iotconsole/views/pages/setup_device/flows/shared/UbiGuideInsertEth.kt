/*
 * Shows a tappable blue guide label that opens a bottom-anchored dialog sheet with Ethernet-cable
 * setup guidance. One remembered flag drives both parts: tapping the label toggles it. Back press,
 * an outside tap, the divider callback and the Done button each clear it, which removes the dialog
 * from composition. Inside the dialog, a second flag starts false and is switched on by a launched
 * effect, so AnimatedVisibility plays a slide-and-fade entrance. The image and optional info text
 * come from the view model's shared resource manager, and both are skipped when that manager is
 * null.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows.shared

import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel
import kotlinx.coroutines.launch

@Composable
fun UbiGuideInsertEth(modifier: Modifier = Modifier) {
    // Used only by the Done button to clear the flag from a coroutine.
    val coroutineScope = rememberCoroutineScope()

    // Despite its name, true means the guide sheet is shown and false means it is hidden.
    val guideStateHide = remember { mutableStateOf(false) }
    // Resolved on every recomposition. A null manager or a null result becomes an empty string,
    // which suppresses the info Text further down.
    val infoText = UbiSetupDeviceViewModel.setupDeviceResourceManager?.resolveInfoInsertEth() ?: ""

    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .fillMaxWidth()
            .clickable {
                // Toggles rather than sets, so a tap while the flag is already true would close
                // the sheet. While the dialog is up, its own controls are what normally clear the
                // flag.
                guideStateHide.value = !guideStateHide.value
            }
            .padding(horizontal = 12.dp)

    ) {

        Text(
            text = stringResource(id = R.string.Guide_SetupEthernetCable),
            color = colorResource(id = R.color.melroRioBlueColor),
            fontSize = 16.sp
        )
    }

    // The dialog and everything remembered inside this block exist only while the flag is true.
    // visibleState is therefore recreated as false on each opening, and the entrance animation
    // replays every time.
    if (guideStateHide.value) {

        // Must start false so AnimatedVisibility observes a false-to-true change and runs its
        // enter transition, instead of appearing already visible.
        val visibleState = remember { mutableStateOf(false) }

        // Trigger animation on the first composition pass
        LaunchedEffect(Unit) {
            launch {
                // Runs after the first composition of this block, flipping visibility on and
                // starting the slide-in.
                visibleState.value = true
            }
        }

        // Both slide specs last 300 ms with the same easing, so entering and leaving take equal
        // time.
        val enterTransition = tween<IntOffset>(durationMillis = 300,  easing = FastOutLinearInEasing)
        val exitTransition = tween<IntOffset>(durationMillis = 300, easing = FastOutLinearInEasing)

        // These drive the fade parts. The fade-in uses 300 + 500 = 800 ms, so content is still
        // fading in for 500 ms after the 300 ms slide has finished.
        val animationDurationIn = 300L
        val animationDurationOut = 300L

        Dialog(
            onDismissRequest = { guideStateHide.value = false },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                securePolicy = SecureFlagPolicy.Inherit,
                usePlatformDefaultWidth = false
            )
        ) {
            // Inside Dialog content, the hosting view's parent provides the dialog window. Setting
            // its gravity to bottom, together with usePlatformDefaultWidth = false, pins a
            // full-width sheet to the screen's bottom edge.
            val dialogWindowProvider =
                LocalView.current.parent as DialogWindowProvider
            dialogWindowProvider.window.setGravity(Gravity.BOTTOM)

            val screenHeight = LocalConfiguration.current.screenHeightDp
            // Sheet height is 60 % of screen height in dp, truncated. For example, 800 dp gives
            // 480 dp, and 731 dp gives 438.6, which becomes 438 dp.
            val sheetHeight = (screenHeight * 0.60).toInt()

            // The background and rounded top corners sit on this outer column, so the sheet
            // surface shows at once while the inner content animates within it.
            Column(
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                    )
                    .height(sheetHeight.dp)

            ) {
                // Offsets of fullHeight start and end the content one full content height below
                // its resting place, giving a rise-from-bottom motion.
                AnimatedVisibility(
                    visible = visibleState.value,
                    enter = slideInVertically(
                        animationSpec = enterTransition,
                        initialOffsetY = { fullHeight -> fullHeight }
                    ) + fadeIn(animationSpec = tween(durationMillis = (animationDurationIn + 500).toInt())),
                    exit = slideOutVertically(
                        animationSpec = exitTransition,
                        targetOffsetY = { fullHeight -> fullHeight }
                    ) + fadeOut(animationSpec = tween(durationMillis = animationDurationOut.toInt())),
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp)
                    ) {
                        // The lambda given to the divider closes the sheet by clearing the shared
                        // flag.
                        UbiRoundDivider(mode = UbiRoundDividerMode.WithoutTitle) {
                            guideStateHide.value = false
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(stringResource(R.string.Guide_SetupEthernetCable), fontSize = 16.sp)
                        // The safe call means no image is drawn when the resource manager is null.
                        // The remaining content then moves up in the column.
                        UbiSetupDeviceViewModel.setupDeviceResourceManager?.ResolveImgInsertEth(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 40.dp)
                                .height(240.dp)
                        )
                        if (infoText.isNotEmpty()) {
                            Text(
                                text = infoText,
                                fontSize = 16.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        // Clearing the flag removes the whole dialog from composition on the next
                        // recomposition.
                        Button(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 20.dp, bottom = 12.dp)
                                .height(48.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                                contentColor = Color.White
                            ),
                            onClick = { coroutineScope.launch { guideStateHide.value = false } },
                            content = {
                                Text(
                                    text = stringResource(id = R.string.Base_Done),
                                    textAlign = TextAlign.Center,
                                    fontSize = 16.sp
                                )
                            })
                    }
                }
            }
        }
    }
}
