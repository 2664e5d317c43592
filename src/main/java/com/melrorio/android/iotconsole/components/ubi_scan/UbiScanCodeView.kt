/*
 * Shows a full-height bottom-sheet dialog that hosts a remembered UbiScanView plus torch, album
 * and manual-input controls. The dialog window is pinned to the screen bottom, and the content
 * slides and fades in once, after the first composition. Back press and, when enabled, an outside
 * tap both end in onClose(null). The torch flag and the scan view live in MutableState objects
 * created here and passed down to the visible content, so they survive recomposition.
 */
package com.melrorio.android.iotconsole.components.ubi_scan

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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.components.ubi_scan.impl.UbiScanView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 *
 * Description: 扫码控件
 *
 */

@Composable
fun UbiScanCodeView(
    dismissOnClickOutside: Boolean = true,
    onClose: ((String?) -> Unit),
    onClickInputManually: (() -> Unit),
    onClickAlbum: (() -> Unit),
) {
    // Starts false so AnimatedVisibility sees a false-to-true change and plays the enter animation
    // instead of showing the content at once.
    val animateTrigger = remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once after the first composition and not on later
    // recompositions.
    LaunchedEffect(Unit) {
        animateTrigger.value = true
    }

    // remember keeps the same UbiScanView instance across recompositions.
    val ubiScanView = remember { mutableStateOf(UbiScanView()) }

    // This scope is tied to this composable and is cancelled when it leaves the composition, along
    // with anything launched in it.
    val coroutineScope = rememberCoroutineScope()
    // Slides in from and out to the bottom edge of the dialog
    val enterAnimation =
        slideInVertically(tween(300, easing = FastOutLinearInEasing),
            initialOffsetY = { fullHeight -> fullHeight }) + fadeIn(
            tween(300))
    val exitAnimation =
        slideOutVertically(tween(300, easing = FastOutLinearInEasing),
            targetOffsetY = { fullHeight -> fullHeight }) + fadeOut(tween(300))
    // Flipped by onClickTorch and read by the visible content, which shares this same state
    // object.
    val isTorchOff = remember { mutableStateOf(false) }

    // usePlatformDefaultWidth = false lets the Column below fill the screen width instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = {
        onClickDismissWithAnim(coroutineScope, onClose = onClose)
    }, properties = DialogProperties(dismissOnBackPress = true,
        dismissOnClickOutside = dismissOnClickOutside,
        securePolicy = SecureFlagPolicy.Inherit,
        usePlatformDefaultWidth = false)) {
        // The full screen height in dp, so the sheet covers the whole screen, while
        // Arrangement.Bottom keeps its content at the bottom edge.
        val height = LocalConfiguration.current.screenHeightDp.dp

        // The `as` cast throws if the view's parent is not a DialogWindowProvider.
        val window = (LocalView.current.parent as DialogWindowProvider).window
        window.setGravity(Gravity.BOTTOM)

        Column(Modifier
            .fillMaxWidth()
            .background(
                color = MaterialTheme.colors.background, shape = RoundedCornerShape(
                    topStart = 16.dp,
                    topEnd = 16.dp,
                    bottomEnd = 0.dp,
                    bottomStart = 0.dp
                )
            )
            .height(height), verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start) {

            // With an 800 px tall content, the enter slide starts at +800 px and reaches 0 over
            // 300 ms, while the fade runs over the same 300 ms.
            AnimatedVisibility(visible = animateTrigger.value,
                enter = enterAnimation,
                exit = exitAnimation) {
                // The returned function is invoked with the AnimatedVisibilityScope as `this`.
                UbiScanCodeViewVisibleContent(isTorchOff = isTorchOff,
                    onClose = onClose,
                    ubiScanViewState = ubiScanView,
                    animateScope = coroutineScope,
                    onClickAlbum = onClickAlbum,
                    onClickInputManually = onClickInputManually)(this)
            }
        }
    }
}

/**
 * Launches onClose(null) in the given scope, so the close runs as a coroutine rather than inside
 * the dismiss callback.
 */
private fun onClickDismissWithAnim(
    coroutineScope: CoroutineScope,
    onClose: ((String?) -> Unit),
) {
    coroutineScope.async {
        onClose(null)
    }
}

/**
 * Each call inverts the flag, for example false to true.
 */
internal fun onClickTorch(isTorchOff: MutableState<Boolean>) {
    isTorchOff.value = !isTorchOff.value
}

@Composable
internal fun BuildControlButton(
    icon: @Composable () -> Unit,
    label: @Composable () -> Unit,
    onClick: (() -> Unit),
) {
    // padding comes before clickable, so taps in the outer 15 dp margin do not trigger onClick.
    Column(modifier = Modifier
        .padding(15.dp)
        .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) {

        // The fixed 40 by 40 dp box keeps the labels aligned, whatever size each icon is.
        Box(modifier = Modifier.width(40.dp).height(40.dp),
            contentAlignment = Alignment.Center) {
            icon()
        }

        label()
    }
}
