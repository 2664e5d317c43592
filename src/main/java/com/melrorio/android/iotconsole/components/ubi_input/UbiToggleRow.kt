/*
 * Draws a settings-style row with a text label on the left and a switch on the right, optionally
 * framed by dividers above and below. The switch reads from a remembered state that changes only
 * when the caller passes a new `state`. A tap just forwards the requested value to `onChange`
 * through a coroutine, so the caller must supply that value back as `state` for the switch to
 * move. A non-empty description shows as a help button beside the label in the Inline style and as
 * small muted text under the row in any other style.
 */
package com.melrorio.android.iotconsole.components.ubi_input

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import kotlinx.coroutines.launch

@Composable
fun UbiToggleRow(
    style: UbiToggleRowStyle = UbiToggleRowStyle.Exapnded,
    label: String,
    state: Boolean,
    isEnabled: Boolean = true,
    description: String = "",
    topBorderVisible: Boolean = false,
    bottomBorderVisible: Boolean = true,
    onChange: (Boolean) -> Unit
) {

    // The scope belongs to this composition, so work launched from it is cancelled when the row
    // leaves the composition.
    val scope = rememberCoroutineScope()

    // Starts from `state`, so on first composition the switch already shows the supplied value;
    // the effect below copies in later changes.
    val switchState = remember { mutableStateOf(state) }
    val prevState = remember { mutableStateOf(false) }

    // Keep the switch in sync with the externally supplied state.
    LaunchedEffect(state) {
        prevState.value = state
        switchState.value = state
    }

    // With the defaults (top hidden, bottom shown), stacking three rows gives one divider after
    // each row and none above the first.
    if (topBorderVisible) {
        Divider(modifier = Modifier.padding(horizontal = 12.dp))
    }

    // Only Inline is matched by name; the default style and every other value take the else
    // branch.
    when (style) {

        UbiToggleRowStyle.Inline -> {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 gives the label side all the width the switch leaves over, which keeps
                // the switch against the right edge.
                Row(
                    modifier = Modifier.weight(1F),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = label,
                        color = MaterialTheme.colors.secondary,
                    )
                    if (description.isNotEmpty()) {
                        UbiHelpButton(title = label, content = HelpButtonContent.Text(description))
                    }
                    // The spacer takes the leftover width, so the help button stays right next to
                    // the label rather than drifting to the middle.
                    Spacer(modifier = Modifier.weight(1F))
                }
                // The checked track uses the thumb colour at half alpha. Whether the switch reacts
                // to taps depends only on isEnabled.
                Switch(
                    checked = switchState.value,
                    onCheckedChange = {
                        scope.launch {
                            // onChange runs in a launched coroutine instead of inside the click
                            // handler, and switchState is not changed here; the switch updates
                            // only after a new state arrives.
                            onChange(it)
                        }
                    },
                    enabled = isEnabled,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colorResource(R.color.colorSwitch),
                        checkedTrackColor = colorResource(R.color.colorSwitch).copy(alpha = 0.5F),
                    )
                )
            }
        }

        else -> {

            // This row has no bottom padding because the description row adds the bottom 12 dp.
            // With an empty description, the switch row therefore sits directly above the bottom
            // divider.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1F),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(text = label)
                    Spacer(modifier = Modifier.weight(1F))
                }
                Switch(
                    checked = switchState.value,
                    onCheckedChange = {
                        scope.launch {
                            onChange(it)
                        }
                    },
                    enabled = isEnabled,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colorResource(R.color.colorSwitch),
                        checkedTrackColor = colorResource(R.color.colorSwitch).copy(alpha = 0.5F),
                    )
                )
            }

            // An empty description draws nothing here. The Inline branch uses the same check to
            // decide whether to show its help button.
            if (description.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 12.dp)
                        .padding(bottom = 12.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = description,
                        color = colorResource(R.color.melroRioMutedColor),
                        style = TextStyle(fontSize = 12.sp)
                    )
                }
            }
        }
    }

    if (bottomBorderVisible) {
        Divider(modifier = Modifier.padding(horizontal = 12.dp))
    }
}
