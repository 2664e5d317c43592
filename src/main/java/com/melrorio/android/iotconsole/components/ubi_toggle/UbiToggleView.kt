/*
 * Shows a Material switch that flips at once, then waits for the suspend onToggle callback to
 * confirm the change. state drives what is shown, prevState keeps the last confirmed value, and
 * disabled locks the switch while a call runs. A new initState resets both values.
 */
package com.melrorio.android.iotconsole.components.ubi_toggle

import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.launch

/**
 * 封装切换开关视图:
 * @param modifier 修饰符链
 * @param initState 初始状态
 * @param onToggle 状态切换时执行的协程
 *
 */
@Composable
fun UbiToggleView(
    modifier: Modifier = Modifier,
    initState: Boolean,
    onToggle: suspend (newState: Boolean) -> Boolean,
) {
    val coroutineScope = rememberCoroutineScope()

    var state by remember { mutableStateOf(initState) }
    var prevState by remember { mutableStateOf(initState) }
    var disabled by remember { mutableStateOf(false) }

    //初始状态每次随外部值变化
    LaunchedEffect(initState) {
        prevState = initState
        state = initState
    }

    val colors = SwitchDefaults.colors(
        checkedThumbColor = Color.Green,
        checkedTrackColor = Color.Green.copy(alpha = 0.5f),
    )

    Switch(checked = state, onCheckedChange = { newState ->
        coroutineScope.launch {
            state = newState
            // Skips the callback when the value already matches the last confirmed one.
            if (prevState == newState) return@launch
            disabled = true
            // On false, state (equal to newState) flips back to prevState, for example true
            // returns to false.
            if (onToggle(newState)) prevState = newState
            else state = !state
            disabled = false
        }
    }, modifier = modifier, enabled = !disabled, colors = colors)
}
