/*
 * Shows a picker dialog anchored to the bottom of the screen, driven by the flows of a
 * UbiPickerProviderState that are collected as Compose state. When isPresented is true, the dialog
 * is composed and a local trigger flips to true, so the content slides up and fades in. Back press
 * or an outside tap flips the trigger back, waits out the exit animation, then emits a Cancel
 * result. The title, options and initial option are passed on to UbiPickerProviderContent.
 */
package com.melrorio.android.iotconsole.components.ubi_picker_provider

import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun UbiPickerProvider(providerState: UbiPickerProviderState) {
    // isPresented is collected with an explicit initial value of false, so the dialog stays hidden
    // until the flow emits true.
    val isPresentedState = providerState.isPresented.collectAsState(initial = false)
    val titleState = providerState.title.collectAsState()
    val optionsState = providerState.options.collectAsState()
    val initOptionState = providerState.initOption.collectAsState()

    if (isPresentedState.value) {
        // The trigger starts false and is set true only after the first composition, so
        // AnimatedVisibility sees a change from false to true and plays the enter animation.
        // Because it is remembered inside this branch, it starts false again each time the dialog
        // is presented.
        val animateTrigger = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            launch {
                animateTrigger.value = true
            }
        }

        val coroutineScope = rememberCoroutineScope()
        // Both slide specs and the dismiss delay come from this value, so Cancel is emitted only
        // once the slide-out has run for its full length.
        val durationMillis = 300
        val enterSpec = tween<IntOffset>(durationMillis, 0, FastOutLinearInEasing)
        val exitSpec = tween<IntOffset>(durationMillis, 0, FastOutLinearInEasing)
        val enterAnimDuration = durationMillis.toLong()
        val exitAnimDuration = durationMillis.toLong()
        Dialog(
            onDismissRequest = {
                onClickDismissWithAnim(coroutineScope, providerState, animateTrigger, exitAnimDuration)
            },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                securePolicy = SecureFlagPolicy.Inherit,
                usePlatformDefaultWidth = false
            )
        ) {
            // Anchor the dialog window to the bottom of the screen.
            (LocalView.current.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)
            // The column takes 40% of the screen height, so an 800 dp screen gives 320 dp, and
            // Arrangement.Bottom keeps the content at its lower edge.
            val height = (LocalConfiguration.current.screenHeightDp * 0.4).toInt()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height.dp),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.Start
            ) {
                AnimatedVisibility(
                    visible = animateTrigger.value,
                    enter = slideInVertically(enterSpec, initialOffsetY = { it }) + fadeIn(tween(enterAnimDuration.toInt() + 500)),
                    exit = slideOutVertically(exitSpec, targetOffsetY = { it }) + fadeOut(tween(exitAnimDuration.toInt()))
                ) {
                    UbiPickerProviderContent(titleState, optionsState, coroutineScope, providerState, initOptionState)
                }
            }
        }
    }
}

/**
 * Hiding the content starts the exit animation, and the delay suspends the caller until it should
 * have finished.
 */
private suspend fun animCloseDialog(animateTrigger: MutableState<Boolean>, exitAnimDuration: Long) {
    animateTrigger.value = false
    delay(exitAnimDuration)
}

private fun onClickDismissWithAnim(
    coroutineScope: CoroutineScope,
    providerState: UbiPickerProviderState,
    animateTrigger: MutableState<Boolean>,
    exitAnimDuration: Long
) {
    // If the scope is cancelled before the delay ends, the Cancel result is never emitted.
    coroutineScope.async {
        animCloseDialog(animateTrigger, exitAnimDuration)
        providerState.result.emit(UbiPickerProviderState.Result.Cancel)
    }
}
