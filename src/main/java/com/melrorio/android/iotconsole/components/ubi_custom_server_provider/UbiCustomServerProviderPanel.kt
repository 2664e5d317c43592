/*
 * Shows a bottom-anchored dialog sheet where the user types a custom server address and submits
 * it. The panel keeps the typed text and a warning string in remembered state. Each edit reparses
 * the text as a URL, and an http protocol sets the warning, which shows a message panel under the
 * field. A LaunchedEffect flips a trigger once after the first composition so AnimatedVisibility
 * slides and fades the content in. The caller's onClickDismiss is reached from back press or
 * outside click, from a downward drag on the title bar, and through the divider it is passed to;
 * the button hands the current text to onSubmit.
 */
package com.melrorio.android.iotconsole.components.ubi_custom_server_provider

import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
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
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

/**
 * initValue seeds the text only on first composition, because remember keeps the state across
 * recompositions, so a different initValue passed later is ignored while the panel stays composed.
 */
@Composable
fun UbiCustomServerProviderPanel(
    dismissOnClickOutside: Boolean = true,
    initValue: String,
    onClickDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    var value by remember { mutableStateOf(initValue) }
    // An empty string means no warning. It starts empty even when initValue uses http, because the
    // check runs only in onValueChange.
    var warningMessage by remember { mutableStateOf("") }
    val context = LocalContext.current

    val coroutineScope = rememberCoroutineScope()
    // Starts false so AnimatedVisibility first composes hidden and then animates in when the
    // effect sets it true; starting true would show the content without the enter animation.
    val animateTrigger = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        animateTrigger.value = true
    }

    // Scope used only by the dialog's dismiss request, through onClickDismissWithAnim.
    val coroutineScope1 = rememberCoroutineScope()

    // Both durations are in milliseconds; enter and exit slides use the same easing.
    val enterAnimDuration = 300L
    val exitAnimDuration = 300L
    val enterAnimationSpec: TweenSpec<IntOffset> = tween(
        durationMillis = enterAnimDuration.toInt(), easing = FastOutLinearInEasing
    )
    val exitAnimationSpec: TweenSpec<IntOffset> = tween(
        durationMillis = exitAnimDuration.toInt(), easing = FastOutLinearInEasing
    )
    // usePlatformDefaultWidth = false lets the sheet span the full screen width instead of the
    // platform's narrower dialog width.
    Dialog(
        onDismissRequest = {
            onClickDismissWithAnim(coroutineScope1, onClickDismiss)
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false,
        )
    ) {
        // Inside a Compose Dialog the content view's parent implements DialogWindowProvider, which
        // exposes the dialog window so it can be pinned to the bottom; the cast throws
        // ClassCastException if this content is composed anywhere else.
        val dialogWindowProvider = LocalView.current.parent as DialogWindowProvider
        val window = dialogWindowProvider.window
        window.setGravity(Gravity.BOTTOM)

        // Height is 80% of the screen height in dp, truncated by toInt; an 800 dp screen gives 640
        // dp. Arrangement.Bottom keeps the animated content against the sheet's bottom edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colors.background,
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
                .height(height = (LocalConfiguration.current.screenHeightDp * 0.8).toInt().dp),
            verticalArrangement = Arrangement.Bottom
        ) {
            // The slide starts one full content height below its resting place (it is the content
            // height). The fade lasts 300 + 500 = 800 ms against a 300 ms slide, so the content is
            // still partly transparent when the slide ends.
            AnimatedVisibility(
                visible = animateTrigger.value,
                enter = slideInVertically(initialOffsetY = { it }, animationSpec = enterAnimationSpec) + fadeIn(
                    animationSpec = tween(
                        durationMillis = enterAnimDuration.toInt() + 500
                    )
                ),
                exit = slideOutVertically(targetOffsetY = { it }, animationSpec = exitAnimationSpec) + fadeOut(
                    animationSpec = tween(durationMillis = exitAnimDuration.toInt())
                )
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top
                ) {
                    // TitleBar gets the caller's onClickDismiss directly, not the coroutine
                    // wrapper used by the dialog's dismiss request.
                    TitleBar(onClickDismiss)
                    Spacer(modifier = Modifier.height(8.dp))
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = stringResource(R.string.Login_Regions_Custom_Description),
                            color = UbiAppStyle.styleSheet.melroRioTextColor
                        )
                        UbiTextField(
                            text = value,
                            prefixIcon = serverIcon,
                            placeholder = stringResource(R.string.Login_Regions_Custom_Placeholder),
                            onValueChange = {
                                value = it

                                // Warn when the entered address uses plain http
                                val url = try { URL(it) } catch (ex: MalformedURLException) { null }
                                val protocol = url?.protocol?.lowercase(Locale.ROOT)
                                if (protocol == "http") {
                                    // context.getString is used because this runs in a callback
                                    // outside composition, where stringResource cannot be called.
                                    warningMessage = context.getString(R.string.Login_Regions_Custom_WarningATS)
                                } else {
                                    // Reached for https, for any other protocol and for text that
                                    // does not parse; "example.com" has no scheme, so URL throws,
                                    // url is null and the warning clears.
                                    warningMessage = ""
                                }
                            }
                        )

                        if (warningMessage.isNotEmpty()) {
                            UbiMessagePanel(message = warningMessage)
                        }

                        // The button's look comes from the blue color resource with white content;
                        // its label comes from submitButtonContent.
                        Button(
                            onClick = {
                                coroutineScope.launch {
                                    // onSubmit runs in a coroutine launched on the composition's
                                    // scope, so it can run after the click handler returns and is
                                    // cancelled if the panel leaves composition before it starts.
                                    onSubmit(value)
                                }
                                      },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp, bottom = 12.dp)
                                .height(48.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                                contentColor = Color.White
                            ),
                            content = submitButtonContent
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds the title row inside a UbiRoundDivider in WithTitle mode and routes two dismiss paths to
 * one callback: a downward drag on the row and the divider's own onClickDismiss.
 */
@Composable
fun TitleBar(onClickDismiss: () -> Unit) {
    UbiRoundDivider(
        mode = UbiRoundDividerMode.WithTitle,
        title = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.melroRioPrimaryColor))
                    .padding(8.dp)
                    .pointerInput(Unit) {
                        // A positive dragAmount is downward movement, so dragging the title bar
                        // down dismisses, in the same direction the sheet slides out, once per swipe.
                        var dismissed = false
                        // onDragStart clears the flag at the start of each drag, while the drag
                        // callback runs for every movement event, so later downward events in the
                        // same drag are ignored. A drag that only moves upward never dismisses.
                        // With the Unit key the gesture block is not restarted on recomposition,
                        // so it keeps the onClickDismiss captured on first composition.
                        detectVerticalDragGestures(onDragStart = { dismissed = false }) { _, dragAmount ->
                            if (dragAmount > 0 && !dismissed) {
                                dismissed = true
                                onClickDismiss()
                            }
                        }
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // maxLines = 1 with Ellipsis keeps a long localized title from wrapping, so the
                // divider's title row height stays fixed.
                Text(
                    text = stringResource(R.string.Login_Regions_Custom),
                    color = MaterialTheme.colors.primaryVariant,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        },
        onClickDismiss = { onClickDismiss() }
    )
}

/**
 * Starts onClickDismiss in a new coroutine on the given scope and returns at once without waiting;
 * the Deferred from async is discarded, and if the scope is already cancelled the callback does
 * not run.
 */
private fun onClickDismissWithAnim(
    coroutineScope: CoroutineScope,
    onClickDismiss: () -> Unit
) {
    coroutineScope.async {
        onClickDismiss()
    }
}
