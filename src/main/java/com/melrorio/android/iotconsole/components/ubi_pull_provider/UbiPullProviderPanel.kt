/*
 * Shows a full-width dialog panel anchored to the bottom of the screen, with rounded top corners,
 * a coloured title bar and the title text below it. The panel is 80% of the screen height in dp.
 * The caller's onClickDismiss is reached by back press or an outside tap through onDismissRequest,
 * by a downward drag on the title bar, and through the callback passed to UbiRoundDivider. On
 * first composition a one-time effect sets animateTrigger to true.
 */
package com.melrorio.android.iotconsole.components.ubi_pull_provider

import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

@Composable
fun UbiPullProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    title: String
) {
    val backHandlingEnabled = true

    val animateTrigger = remember {
        mutableStateOf(false)
    }

    // Keyed on Unit, so this runs once when the panel enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) {
        launch {
            // worked as animation trigger
            animateTrigger.value = true
        }
    }

    // The scope is tied to this composable, so coroutines started from it are cancelled when the
    // panel leaves composition.
    val scope = rememberCoroutineScope()

    // Turning off the platform default width lets the content span the whole window width. Inside
    // the content, the window's gravity is set to bottom, which pins the panel to the screen's
    // lower edge.
    Dialog(
        onDismissRequest = { scope.onClickDismissWithAnim(onClickDismiss) },
        properties = DialogProperties(
            dismissOnBackPress = backHandlingEnabled,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        ),
    ) {
        (LocalView.current.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)

        val configuration = LocalConfiguration.current
        // The value is truncated toward zero: a screenHeightDp of 733 gives 586.4, which becomes
        // 586 dp, and 800 gives 640 dp.
        val halfScreenHeight = (configuration.screenHeightDp * 0.8).toInt()

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colors.background,
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
                .height(halfScreenHeight.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {
            // This column fills the outer column, so the title bar sits at the top of the panel.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TitleBar(title, onClickDismiss)

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = title,
                    modifier = Modifier.padding(horizontal = 10.dp)
                )
            }
        }
    }
}

/**
 * Starts onClickDismiss in a new coroutine and ignores the returned Deferred, so this function
 * returns without waiting for it; no animation or delay runs first.
 */
private fun CoroutineScope.onClickDismissWithAnim(
    onClickDismiss: () -> Unit
) {
    this.async {
        onClickDismiss()
    }
}

@Composable
fun TitleBar(title: String,  onClickDismiss: () -> Unit) {
    // The Row below fills the divider's title slot, and the same dismiss callback is also handed
    // to the divider.
    UbiRoundDivider(
        mode = UbiRoundDividerMode.WithTitle,
        title = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        colorResource(id = R.color.melroRioPrimaryColor)
                    )
                    .padding(8.dp)
                    .pointerInput(Unit) {
                        // The lambda runs for each drag movement, and a positive dragAmount means
                        // the pointer moved down. A single downward drag can therefore call
                        // onClickDismiss on several movement events, while upward movement is
                        // ignored.
                        detectVerticalDragGestures { change, dragAmount ->
                            when {
                                dragAmount > 0f -> {
                                    onClickDismiss()
                                }
                            }
                        }
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The title is limited to one line and is cut with an ellipsis when it is wider
                // than the bar.
                Text(
                    text = title,
                    color = MaterialTheme.colors.primaryVariant,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        },
        onClickDismiss = onClickDismiss
    )
}
