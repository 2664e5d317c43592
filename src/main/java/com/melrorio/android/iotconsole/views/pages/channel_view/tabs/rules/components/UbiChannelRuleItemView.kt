/*
 * Renders one channel rule as a rounded card, with a toggle row showing the rule's label on top, a
 * divider, and the rule's description with its owner below. The switch position lives in a local
 * Compose state that starts from ruleStatus and is reset whenever ruleStatus changes, so the
 * switch moves at once while the update runs. Flipping it launches an IO coroutine that calls
 * rule.toggle. On success it broadcasts RulesChanged and shows a snack, and on failure it shows
 * the error and flips the local state back. Taps and long presses anywhere on the card go to the
 * latest onTap and onLongPress callbacks.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_input.UbiToggleRow
import com.melrorio.android.iotconsole.components.ubi_input.UbiToggleRowStyle
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.entities.rule.computedDescriptionWithOwner
import com.melrorio.android.iotconsole.entities.rule.computedLabel
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleStatus
import com.melrorio.android.iotconsole.entities.rule.toggle
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun UbiChannelRuleItemView(
    channel: UbiChannel,
    rule: UbiChannelRule,
    ruleStatus: Boolean,
    onTap: () -> Unit,
    onLongPress: () -> Unit
) {
    // remember keeps only the first ruleStatus across recompositions, so a later ruleStatus would
    // be ignored without the LaunchedEffect below.
    val state = remember { mutableStateOf(ruleStatus) }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // rememberUpdatedState lets the pointerInput block, keyed on Unit and never restarted on
    // recomposition, still call the newest lambdas instead of the ones captured on first
    // composition.
    val currentOnTap = rememberUpdatedState(onTap)
    val currentOnLongPress = rememberUpdatedState(onLongPress)

    // Keep the local state in sync with the status passed in
    LaunchedEffect(key1 = ruleStatus) {
        state.value = ruleStatus
    }

    val itemModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 5.dp)
        .background(
            color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
            shape = (RoundedCornerShape(8.dp))
        )
        .pointerInput(Unit) {
            // The card's whole surface is the hit area, so a tap on the description text reaches
            // onTap as well.
            detectTapGestures(
                onTap = { currentOnTap.value() },
                onLongPress = { currentOnLongPress.value() },
            )
        }

    Row(
        modifier = itemModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            UbiToggleRow(
                style = UbiToggleRowStyle.Exapnded,
                label = rule.computedLabel(context),
                state = state.value,
            ) {
                // The check reads the rule's stored status rather than the local state. If
                // rule.ruleStatus reads true and the new value is true, nothing is sent. A null
                // ruleStatus gives null, which never equals a Boolean, so the toggle always
                // proceeds in that case.
                if (rule.ruleStatus?.getBool() == it) {
                    // Ignore the event if the target status is the same as the current one.
                    return@UbiToggleRow
                }
                // The local state is set inside the coroutine, before the toggle call, so the
                // switch shows the target value while the request is in flight.
                coroutineScope.launch(Dispatchers.IO) {
                    // Set the "Compose-State"
                    state.value = it

                    // true maps to ENABLED and false to DISABELD, and that value is used both for
                    // the call and for the snack label.
                    val toState = if (it) UbiChannelRuleStatus.ENABLED else UbiChannelRuleStatus.DISABELD
                    try {
                        rule.toggle(context, toState)

                        // Other listeners learn of the change only after rule.toggle returns
                        // without throwing.
                        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.RulesChanged)
                        UbiApp.singleton.dialogEventDispatcher.showSnack(
                            context.getString(R.string.Rule_Operation_ToggleState_Success, toState.label(context))
                        )
                    } catch (e: Exception) {
                        UbiApp.singleton.dialogEventDispatcher.showError(context, e)

                        // Revert the toggle since the update failed
                        state.value = !state.value
                    }
                }
            }

            Divider()

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // With softWrap false, lines break only at explicit newlines, and at most three
                // are shown, each clipped with an ellipsis when too wide.
                Text(
                    style = TextStyle(fontSize = 12.sp),
                    text = rule.computedDescriptionWithOwner(context, channel),
                    softWrap = false,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colors.secondary
                )
            }
        }
    }
}
