/*
 * Shows a bottom-anchored dialog where the user enters optional upper and lower chart bounds and
 * submits them as nullable Doubles. The composable keeps both bounds as text state and seeds them
 * once from the initial values. It recomputes a validity flag whenever either text changes.
 * getValid gates the submit button, and goAhead parses the texts and hands them to onSubmit.
 * onClickDismissWithAnim routes the dialog's dismiss requests through a coroutine, while the panel
 * slides and fades in once the first effect flips the animation trigger.
 */
package com.melrorio.android.iotconsole.components.ubi_chart_view_config_provider

import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.extensions.format
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * initUpper and initLower only seed the text fields, and a null initial bound leaves its field
 * empty. onSubmit receives null for any field the user leaves blank.
 */
@Composable
fun UbiChartViewConfigProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    initUpper: Double?,
    initLower: Double?,
    onSubmit: (Double?, Double?) -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Starts false so AnimatedVisibility sees a change from false to true and plays the enter
    // animation instead of appearing already shown.
    val animateTrigger = remember { mutableStateOf(false) }
    val upper = remember { mutableStateOf("") }
    val lower = remember { mutableStateOf("") }
    // Both strings start empty, so the first value is true. The effect below keeps it in step
    // afterwards.
    val isValid = remember { mutableStateOf(getValid(upper.value, lower.value)) }
    // Keyed on Unit, so it runs once each time the panel enters composition. Later recompositions
    // do not overwrite what the user has typed.
    LaunchedEffect(Unit) {
        launch {
            animateTrigger.value = true
            upper.value = initUpper?.let { it.format(0 to 0) } ?: ""
            lower.value = initLower?.let { it.format(0 to 0) } ?: ""
        }
    }
    // Reruns each time either text changes, so the button's enabled state follows every keystroke.
    LaunchedEffect(upper.value, lower.value) {
        isValid.value = getValid(upper.value, lower.value)
    }

    // Both slides last 300 ms with no delay. The duration constants below feed the separate fade
    // tweens.
    val enterAnimationSpec = tween<IntOffset>(300, 0, FastOutLinearInEasing)
    val exitAnimationSpec = tween<IntOffset>(300, 0, FastOutLinearInEasing)
    val enterAnimDuration = 300L
    val exitAnimDuration = 300L

    // Back press and, when allowed, an outside tap both go through the coroutine helper. The
    // divider's own dismiss below calls onClickDismiss directly instead.
    Dialog(
        onDismissRequest = { onClickDismissWithAnim(coroutineScope, onClickDismiss) },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {
        // 配置 dialog 对齐方式
        (LocalView.current.parent as DialogWindowProvider).window.apply {
            // Pins the dialog window to the bottom of the screen. With usePlatformDefaultWidth
            // off, the Column's fillMaxWidth can span the full window width.
            setGravity(Gravity.BOTTOM)
        }

        // The sheet takes 80 percent of the screen height, so 800 dp gives 640 dp. toInt drops any
        // fraction, for example 731 dp gives 584.8 and then 584.
        val maxHeight = (LocalConfiguration.current.screenHeightDp * 0.8).toInt()

        // Arrangement.Bottom stacks the content toward the bottom edge, under the rounded top
        // corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colors.background,
                    RoundedCornerShape(16.dp, 16.dp, 0.dp, 0.dp)
                )
                .height(maxHeight.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,

            ) {
            // initialOffsetY and targetOffsetY return the full content height, so the panel slides
            // in from, and out to, just below its own position. The fade in lasts 300 + 500 = 800
            // ms, longer than the 300 ms slide.
            AnimatedVisibility(
                visible = animateTrigger.value,
                enter = slideInVertically(initialOffsetY = { it }, animationSpec = enterAnimationSpec) + fadeIn(
                    tween(enterAnimDuration.toInt() + 500)
                ),
                exit = slideOutVertically(targetOffsetY = { it }, animationSpec = exitAnimationSpec) + fadeOut(tween(exitAnimDuration.toInt()))
            ) {
                Column(modifier = Modifier.fillMaxSize()
                ) {
                    // -- Divider --
                    UbiRoundDivider(
                        mode = UbiRoundDividerMode.WithoutTitle,
                        onClickDismiss = {
                            onClickDismiss()
                        }
                    )
                    // -- Description --
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp)
                    ) {
                        val string0 =
                            context.getString(R.string.UbiChartViewConfig_Description)
                        Text(string0)
                    }
                    // -- Spacer --
                    Spacer(modifier = Modifier.height(8.dp))
                    Row() {
                        // Every keystroke writes straight into upper, which retriggers the
                        // validity effect.
                        UbiTextField(
                            text = upper.value,
                            prefixIcon = ComposableSingletonsUbiChartViewConfigProviderPanel.lambda_1,
                            placeholder = context.getString(R.string.UbiChartViewConfig_UpperBoundary),
                            onValueChange = { upper.value = it }
                        )
                    }
                    Row() {
                        // Works like the upper field but writes into lower, which also retriggers
                        // validation.
                        UbiTextField(
                            text = lower.value,
                            prefixIcon = ComposableSingletonsUbiChartViewConfigProviderPanel.lambda_2,
                            placeholder = context.getString(R.string.UbiChartViewConfig_LowerBoundary),
                            onValueChange = { lower.value = it }
                        )
                    }

                    // -- Go Ahead --
                    Button(
                        onClick = { goAhead(upper, lower, onSubmit) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 12.dp)
                            .height(48.dp),
                        enabled = isValid.value,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = colorResource(R.color.melroRioBlueColor),
                            contentColor = Color.White,
                        ),
                        content = ComposableSingletonsUbiChartViewConfigProviderPanel.lambda_3
                    )
                }
            }
        }
    }
}

// -- Private --

private fun getValid(
    upper: String,
    lower: String
) : Boolean {
    // A field passes if it is empty or parses as an Int, and both fields must pass. For example,
    // "12" with "" is valid, while "1.5" or "abc" in either field disables submit.
    return when {
        upper.isNotEmpty() ->
            upper.toIntOrNull() != null
        else -> true
    } && when {
        lower.isNotEmpty() ->
            lower.toIntOrNull() != null
        else -> true
    }
}

private fun goAhead(
    upper: MutableState<String>,
    lower: MutableState<String>,
    onSubmit: (Double?, Double?) -> Unit
) {
    val upperV = try { upper.value.toDouble() } catch (e: Exception) { null }
        ?.format(0 to 3)?.toDouble()
    val lowerV = try { lower.value.toDouble() } catch (e: Exception) { null }
        ?.format(0 to 3)?.toDouble()
    // Reached only from the button, which is enabled only while getValid accepts both texts.
    onSubmit(upperV, lowerV)
}

private fun onClickDismissWithAnim(
    coroutineScope: CoroutineScope,
    onClickDismiss: () -> Unit
) {
    // The callback runs in a coroutine on the scope remembered by the panel, not inline in the
    // dismiss request. The returned Deferred is not awaited.
    coroutineScope.async {
        onClickDismiss()
    }
}
