/*
 * Shows a bottom-sheet dialog where the user drags a slider over a given range, sees the value
 * through a caller-supplied formatter, and submits it. The value lives in remembered state inside
 * UbiSliderSheet: it starts at 0.0, is set to initValue once by a launched effect, is written by
 * the slider and is passed to onSubmit by the Submit button. Back press, an outside tap and the
 * title bar's close icon all dismiss through onClickDismissWithAnim, which runs the caller's
 * callback in a coroutine. The sheet never removes itself, so the caller must stop composing it.
 */
package com.melrorio.android.iotconsole.components.ubi_input

import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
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
import androidx.compose.ui.platform.LocalConfiguration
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
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Content of the Submit button: the localized Submit string inside the button's row.
 */
internal val sliderSheetLambda1: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.Submit))
}

@Composable
fun UbiSliderSheet(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    onSubmit: (value: Double) -> Unit,
    title: String,
    message: String,
    step: Int,
    initValue: Double,
    valueFormatter: (value: Double) -> String,
    range: ClosedFloatingPointRange<Float>,
) {
    // Coroutines started on this scope are cancelled when the sheet leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // The value starts at 0.0 rather than initValue, so the first frame formats and shows 0.0
    // until the effect below replaces it.
    var value: Double by remember { mutableStateOf(0.0) }

    // Keyed on Unit, this effect runs once when the sheet enters composition. Later changes to
    // initValue are not picked up while the sheet stays shown.
    LaunchedEffect(Unit) { launch { value = initValue } }

    // The formatted text is recomputed on every recomposition, so it follows the slider as it
    // moves.
    val formattedValue = valueFormatter(value)


    // usePlatformDefaultWidth = false lets the sheet span the full screen width instead of the
    // platform dialog width.
    Dialog(
        onDismissRequest = {
            onClickDismissWithAnim(coroutineScope, onClickDismiss)
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {

        // pin the dialog window to the bottom of the screen
        (LocalView.current.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)

        // The sheet is 80 percent of the screen height in dp, truncated. For example, 731 dp gives
        // 584.8, so 584 dp.
        val height = (LocalConfiguration.current.screenHeightDp * 0.8).toInt()

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colors.background,
                    RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
                .height(height.dp),
            verticalArrangement = Arrangement.Bottom,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {

                // The trailing lambda is what the close icon calls. onClickDismiss is handed on
                // separately to UbiRoundDivider.
                TitleBar(title, onClickDismiss) {
                    onClickDismissWithAnim(
                        coroutineScope,
                        onClickDismiss
                    )
                }

                Spacer(Modifier.height(8.dp))

                if (message.isNotEmpty()) {
                    Text(
                        text = message,
                        modifier = Modifier.padding(12.dp)
                    )
                }

                // Every change is rounded to a whole number, so value is always integral even over
                // a fractional range; a drag to 3.6 stores 4.0. steps counts the stops between the
                // two ends, so a range of 0f..100f with step 3 stops at 0, 25, 50, 75 and 100.
                Slider(
                    value = value.toFloat(),
                    onValueChange = {
                        value = it.roundToInt().toDouble()
                    },
                    modifier = Modifier.padding(horizontal = 12.dp),
                    valueRange = range,
                    steps = step,
                    colors = SliderDefaults.colors(
                        thumbColor = MaterialTheme.colors.primaryVariant,
                        activeTrackColor = colorResource(R.color.melroRioBlueColor),
                        inactiveTrackColor = Color.Gray,
                        activeTickColor = Color.Transparent,
                        inactiveTickColor = Color.Transparent
                    )
                )

                Text(
                    text = formattedValue,
                    modifier = Modifier.padding(12.dp)
                )

                // Sends the value held at click time. Because the call is launched on the sheet's
                // scope, onSubmit runs after this click handler returns. The sheet stays open
                // afterwards.
                Button(
                    onClick = { coroutineScope.launch { onSubmit(value) } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp)
                        .height(48.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = colorResource(R.color.melroRioBlueColor),
                        contentColor = Color.White
                    ),
                    content = sliderSheetLambda1
                )
            }

        }
    }
}

/**
 * Title row with the title and a close icon. Tapping the icon calls onDismissRequest, while
 * onClickDismiss goes only to UbiRoundDivider's own dismiss parameter.
 */
@Composable
private fun TitleBar(
    title: String,
    onClickDismiss: () -> Unit,
    onDismissRequest: () -> Unit
) {
    UbiRoundDivider(mode = UbiRoundDividerMode.WithTitle,
        title = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.melroRioPrimaryColor))
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colors.primaryVariant,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // The weighted spacer pushes the close icon to the far end of the row.
                Spacer(Modifier.weight(1f))

                // The 5 dp end padding is applied inside the 14 dp size, and clickable comes after
                // it. That leaves both the drawn glyph and the tap area 9 dp wide.
                Icon(
                    painter = painterResource(R.drawable.multiply),
                    contentDescription = null,
                    modifier = Modifier
                        .size(14.dp)
                        .padding(end = 5.dp)
                        .clickable(onClick = onDismissRequest),
                    tint = MaterialTheme.colors.primaryVariant
                )
            }
        },
        onClickDismiss = { onClickDismiss() }
    )
}

/**
 * Runs the dismiss callback in a new coroutine on scope instead of inline, so it executes after
 * the current event handler returns. The Deferred that async returns is discarded.
 */
private fun onClickDismissWithAnim(scope: CoroutineScope, onClickDismiss: () -> Unit) {
    scope.async { onClickDismiss() }
}
