/*
 * Shows a bottom-anchored dialog that slides a binding-code panel up from the screen edge, plus
 * helpers for requesting a code for an email or mobile binding and submitting the entered value.
 * The composable keeps remaining-time, error-message and input states in remember and hands them
 * to UbiSendBindingCodeProviderPanelAnimatedContent, which can pass them on to onClickSendCode and
 * goAhead. Dismissal first hides the content, waits out the 300 ms exit animation, then calls
 * onClickDismiss.
 */
package com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider

import android.content.Context
import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import com.melrorio.android.iotconsole.entities.account.bindEmailSendCode
import com.melrorio.android.iotconsole.entities.account.bindMobileSendCode
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UbiSendBindingCodeProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    type: BindingType,
    title: String?,
    placeholder: String,
    onSubmit: (String) -> Unit,
) {

    val context = LocalContext.current
    // bind email state
    val remainingTime = remember { mutableStateOf(0) }
    // Empty means no error; onClickSendCode sets it to the UbiError message on failure and clears
    // it after a request that does not throw.
    val errorMessage = remember { mutableStateOf("") }

    val value = remember { mutableStateOf("") }

    val animateTrigger = remember { androidx.compose.runtime.mutableStateOf(false) }
    // Runs once when the dialog enters composition; flipping the trigger from false to true after
    // the first frame is what makes AnimatedVisibility play its enter animation instead of
    // appearing already visible.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        launch {
            animateTrigger.value = true
        }
    }

    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()

    // Called by the dialog's dismiss request (back press or outside tap); setting the trigger
    // false starts the exit animation, and the 300 ms delay matches the exit tween so
    // onClickDismiss runs after the slide finishes.
    fun onClickDismissWithAnim() {
        coroutineScope.async {
            animateTrigger.value = false
            kotlinx.coroutines.delay(300)
            onClickDismiss()
        }
    }

    // initialOffsetY = { it } starts the panel one full height below its resting place, so it
    // slides up; the exit animation mirrors this downward.
    val enterAnimation = slideInVertically (
        initialOffsetY = { it },
        animationSpec = androidx.compose.animation.core.tween(300, easing = androidx.compose.animation.core.FastOutLinearInEasing)
    )
    val exitAnimation = androidx.compose.animation.slideOutVertically (
        animationSpec = androidx.compose.animation.core.tween(300, easing = androidx.compose.animation.core.FastOutLinearInEasing),
        targetOffsetY = { it }
    )
    androidx.compose.ui.window.Dialog(
        onDismissRequest = {
            onClickDismissWithAnim()
        },
        properties = androidx.compose.ui.window.DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = androidx.compose.ui.window.SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {
        // Assumes the composed view sits directly in a dialog window; BOTTOM gravity anchors the
        // sheet to the bottom of the screen.
        val dialogWindowProvider = LocalView.current.parent as DialogWindowProvider
        dialogWindowProvider.window.setGravity(Gravity.BOTTOM)
        // Takes 80% of the screen height in dp, for example an 800 dp screen gives a 640 dp panel.
        val screenHeight = (LocalConfiguration.current.screenHeightDp * 0.8).toInt()
        Column(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colors.background,
                    androidx.compose.foundation.shape.RoundedCornerShape(
                        topStart = 16.dp,
                        topEnd = 16.dp,
                        bottomStart = 0.dp,
                        bottomEnd = 0.dp
                    )
                )
                .height(screenHeight.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            // The fade-in lasts 800 ms against a 300 ms slide, so content keeps fading in after it
            // has reached its place.
            AnimatedVisibility(
                visible = animateTrigger.value,
                enter = enterAnimation + androidx.compose.animation.fadeIn(
                    animationSpec = androidx.compose.animation.core.tween(300 + 500)
                ), exit = exitAnimation + androidx.compose.animation.fadeOut(
                    animationSpec = androidx.compose.animation.core.tween(300)
                )
            ) {
                // The content receives the plain onClickDismiss, not onClickDismissWithAnim, so a
                // dismissal it triggers skips the exit delay.
                UbiSendBindingCodeProviderPanelAnimatedContent(
                    onClickDismiss = onClickDismiss,
                    type = type,
                    onSubmit = onSubmit,
                    remainingTime = remainingTime,
                    animateScope = coroutineScope,
                    context = context,
                    errorMessage = errorMessage,
                    input = value,
                    title = title,
                    placeholder = placeholder,
                )
            }
        }
    }
}

internal suspend fun onClickSendCode(type: BindingType, remainingTime: MutableState<Int>, errorMessage: MutableState<String>, context: Context) {
    try {
        val account = UbiAuthService.shared().currentAccount

        // Starts the 60-unit countdown before the request is sent; the catch block only changes
        // the error message.
        remainingTime.value = 60

        // The request blocks, so it runs off the main thread.
        withContext(Dispatchers.IO) {
            // If the current account holds null, the safe call skips the request and the error
            // message is still cleared.
            when (type) {
                is BindingType.Email -> {
                    account.value?.bindEmailSendCode(context, type.email)
                }
                is BindingType.Mobile -> {
                    account.value?.bindMobileSendCode(context, type.mobile)
                }
            }
        }
        errorMessage.value = ""
    } catch (e: UbiError) {
        // Only UbiError is caught here; any other exception propagates to the caller of this
        // suspend function.
        errorMessage.value = e.message(context)
    }
}

/**
 * Empty input is ignored; otherwise onSubmit receives the raw text as typed.
 */
internal fun goAhead(value: MutableState<String>, onSubmit: (String) -> Unit) {
    if (value.value.isNotEmpty()) onSubmit(value.value)
}
