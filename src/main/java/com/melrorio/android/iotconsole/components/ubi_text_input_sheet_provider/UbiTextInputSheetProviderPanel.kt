/*
 * Shows a bottom-anchored dialog sheet that holds a text input, seeds its text from initValue and
 * then slides and fades the content into view. The panel keeps the text, a visibility flag and two
 * coroutine scopes in remembered state, and passes them with the callbacks to
 * TextInputSheetPanelContent, whose Content() draws inside the animated area. Dialog dismiss
 * requests go through onClickDismissWithAnim, which schedules onClickDismiss on animateScope.
 * TitleBar draws a titled divider row: tapping the row, or the divider's callback, calls
 * onClickDismiss directly, while the close icon calls onDismissRequest.
 */
package com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider

import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The sheet is sized from the screen configuration, not from its content, and the callbacks are
 * not called here except through the dialog's dismiss request.
 */
@Composable
fun UbiTextInputSheetProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    title: String?,
    initValue: String,
    keyboardType: KeyboardType,
    suffixIcon: @Composable () -> Unit,
    prefixIcon: @Composable () -> Unit,
    placeholder: String,
    message: String,
    onSubmit: (String) -> Unit
) {
    // This scope goes to the content as scope, while animateScope below is kept for dismissal, so
    // the two jobs live in separate scopes tied to this composable.
    val scope = rememberCoroutineScope()
    // AnimatedVisibility watches this flag, and it starts false so that the content is first
    // composed hidden.
    val animateTrigger = remember { mutableStateOf(false) }
    // Starts empty and is filled from initValue by the launched effect. Edits arrive through
    // the content's text field.
    val value = remember { mutableStateOf("") }

    // The Unit key runs this only once, when the panel enters composition, so later changes to
    // initValue do not reseed the text.
    LaunchedEffect(Unit) {
        launch {
            value.value = initValue
            // The short pause lets a frame pass with visible false, so AnimatedVisibility sees a
            // change from false to true and plays its enter transition; content that is visible
            // from the first composition appears with no animation.
            delay(61)
            animateTrigger.value = true
        }
    }

    val animateScope = rememberCoroutineScope()

    // Durations are in milliseconds and become Int for tween.
    val enterAnimDuration = 300L
    val exitAnimDuration = 300L
    // Slide transitions animate an IntOffset, so these specs are typed that way, and the fades
    // build their own Float tweens.
    val enterAnimationSpec: TweenSpec<IntOffset> = tween(
        durationMillis = enterAnimDuration.toInt(),
        easing = FastOutLinearInEasing
    )
    val exitAnimationSpec: TweenSpec<IntOffset> = tween(
        durationMillis = exitAnimDuration.toInt(),
        easing = FastOutLinearInEasing
    )

    // usePlatformDefaultWidth = false lets fillMaxWidth span the whole window, and back presses
    // and outside taps (when enabled) all end up in onDismissRequest.
    Dialog(
        onDismissRequest = { onClickDismissWithAnim(animateScope, onClickDismiss) },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        ),
    ) {

        ((LocalView.current.parent) as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)
        // The sheet height is 80% of the screen height in dp, cut to an Int, so an 812dp screen
        // gives 649dp.
        val configuration = LocalConfiguration.current

        // Arrangement.Bottom keeps the animated content against the bottom of that fixed-height
        // area, under the rounded top corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colors.background,
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
                .height(
                    (configuration.screenHeightDp * 0.8).toInt().dp
                ),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {
            // Both slides move by 80% of the content's own height, so content 500px tall starts
            // 400px below its resting place. The fade-in runs for 800ms against a 300ms slide, so
            // the content keeps fading in after it has stopped moving, while the exit slide and
            // fade both take 300ms.
            AnimatedVisibility(
                visible = animateTrigger.value,
                enter = slideInVertically(
                    initialOffsetY = {
                        (it * 0.8).toInt()
                    },
                    animationSpec = enterAnimationSpec
                ) + fadeIn(
                    animationSpec = tween(
                        durationMillis = enterAnimDuration.toInt() + 500
                    ),
                    initialAlpha = 0f
                ),
                exit = slideOutVertically(
                    targetOffsetY = {
                        (it * 0.8).toInt()
                    },
                    animationSpec = exitAnimationSpec
                ) + fadeOut(animationSpec = tween(
                    durationMillis = exitAnimDuration.toInt()
                ), targetAlpha = 0f)
            ) {
                // A null title shows as an empty string in the bar.
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start
                ) {
                    // title bar and content
                    with(
                        TextInputSheetPanelContent(
                            title ?: "",
                            message = message,
                            animateScope = animateScope,
                            onClickDismiss = onClickDismiss,
                            suffixIcon = suffixIcon,
                            keyboardType = keyboardType,
                            prefixIcon = prefixIcon,
                            placeholder = placeholder,
                            valueState = value,
                            scope = scope,
                            onSubmit = onSubmit
                        )
                    ) {
                        // Content is resolved against the TextInputSheetPanelContent instance that
                        // with makes the receiver.
                        Content()
                    }
                }
            }
        }
    }
}

/**
 * async on animateScope schedules onClickDismiss in a coroutine instead of calling it inline, and
 * its Deferred result is dropped; once the scope has left composition and is cancelled, the
 * callback does not run.
 */
internal fun onClickDismissWithAnim(animateScope: CoroutineScope, onClickDismiss: () -> Unit) {
    animateScope.async {
        onClickDismiss()
    }
}

/**
 * TitleBar has two dismiss paths: onClickDismiss for the row and divider, and onDismissRequest for
 * the close icon.
 */
@Composable
internal fun TitleBar(onClickDismiss: () -> Unit, title: String, onDismissRequest: () -> Unit) {
    // The arguments are the divider mode, a slot composable for the title row and a callback that
    // forwards to onClickDismiss.
    UbiRoundDivider(
        UbiRoundDividerMode.WithTitle,
        {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.melroRioPrimaryColor))
                    .padding(8.dp)
                    .pointerInput(Unit) {
                        // A tap anywhere on the row, including on the title text, calls
                        // onClickDismiss directly and skips the coroutine path.
                        detectTapGestures(
                            onTap = {
                                onClickDismiss()
                            }
                        )
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Long titles stay on one line and end in an ellipsis.
                Text(
                    title,
                    color = MaterialTheme.colors.primaryVariant,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The weighted spacer takes the free width, which pushes the close icon to the end
                // edge.
                Spacer(modifier = Modifier.weight(1f))
                // The close icon goes through onDismissRequest, which the content wires to
                // onClickDismissWithAnim.
                Icon(
                    painterResource(id = R.drawable.multiply),
                    null,
                    modifier = Modifier
                        .size(14.dp)
                        .padding(end = 5.dp)
                        .clickable { onDismissRequest() },
                    tint = MaterialTheme.colors.primaryVariant
                )
            }
        },
        {
            // When this runs is decided inside UbiRoundDivider, and here it only forwards to
            // onClickDismiss.
            onClickDismiss()
        },
    )
}
