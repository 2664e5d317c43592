/*
 * Renders one countdown card for a scheduler, with its name and description on top and a panel
 * below that shows a calibrating message, an HH:MM:SS countdown or an expired message. ListItem
 * runs a coroutine that calls computeComponents every 500 ms and writes the result into two
 * Compose state values. Those values decide whether CalibratingView, CountingView or ExpiredView
 * is drawn. CountingView builds its digits from BuildDigitView columns. A long press anywhere on
 * the card is forwarded to the caller's callback.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.countdown

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.scheduler.ActionTimestamp
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.delay

@Composable
fun ListItem(scheduler: UbiScheduler, onLongPress: () -> Unit) {

    val context = LocalContext.current

    // Starts as Calibrating so the panel shows the calibrating text until the loop's first tick
    // sets the real state.
    var timerState by remember { mutableStateOf<TimerState>(TimerState.Calibrating) }
    var timeComponents by remember { mutableStateOf<TimeComponents>(TimeComponents("00","00","00")) }

    // Keyed on scheduler, so passing a different scheduler cancels this loop and starts a new one.
    // The loop also ends when the item leaves composition, because the coroutine is cancelled at
    // delay.
    LaunchedEffect(key1 = scheduler) {
        while (true) {
            val displayPair = computeComponents(scheduler)
            timerState = displayPair.first
            timeComponents = displayPair.second

            // Polling twice a second means the shown seconds can lag the real time by up to about
            // half a second, but no whole second is skipped.
            delay(500)
        }
    }

    Column (
        Modifier
            .fillMaxWidth()
            .padding(16.dp,8.dp)
            .pointerInput(onLongPress) {
                // pointerInput is keyed on onLongPress, so this detector restarts when the
                // callback changes. Only long presses are handled; plain taps do nothing.
                detectTapGestures(
                    onLongPress = {
                        onLongPress()
                    }
                )
            }
            .background(
                UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                shape = RoundedCornerShape(8.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // name + description
        Row(
            Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // description
            Text(text = scheduler.computeDescriptionFor(context).secondary)

            // name
            Text(text = scheduler.computeDescriptionFor(context).primary, modifier = Modifier.padding(start = 6.dp))
        }

        // countdown panel.
        Row(
            Modifier
                .padding(top = 20.dp, bottom = 12.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // timeComponents is read only in the Counting branch; the other two branches ignore
            // it.
            when (timerState) {
                TimerState.Calibrating -> CalibratingView()
                TimerState.Counting -> CountingView(timeComponents)
                TimerState.Expired -> ExpiredView()
            }
        }
    }
}

/**
 * Maps scheduler.action_1_at to a display state. If it is expired, the result is Expired. If its
 * distance is Valid, the result is Counting, with each unit padded to two digits: for example, 5 h
 * 3 m 9 s gives "05", "03", "09", while 123 hours stays "123" because padStart never truncates.
 * Any other distance result gives Calibrating. The non-counting cases carry "00" placeholders.
 */
private fun computeComponents(scheduler: UbiScheduler): Pair<TimerState, TimeComponents> {
    return if (!scheduler.action_1_at.isExpired) {

        val distance = scheduler.action_1_at.distanceToNowInHHMMSS()

        if (distance is ActionTimestamp.Distance.Valid) {
            TimerState.Counting to TimeComponents(
                distance.hours.toString().padStart(2,'0'),
                distance.minutes.toString().padStart(2,'0'),
                distance.seconds.toString().padStart(2,'0')
            )
        } else {
            TimerState.Calibrating to TimeComponents("00","00","00")
        }

    } else {
        TimerState.Expired to TimeComponents("00","00","00")
    }
}

@Composable
fun CalibratingView() {
    val s = stringResource(id = R.string.Scheduler_Countdown_Calibrating)

    Text(
        text = s,
        modifier = Modifier.padding(start = 6.dp),
        color = UbiAppStyle.styleSheet.melroRioTextColor,
        style = TextStyle(fontSize = 20.sp)
    )

}

/**
 * Lays out hours, minutes and seconds, each with its unit label underneath, and puts ":" columns
 * with empty labels between them so every column has the same two-row structure.
 */
@Composable
fun CountingView(timerState: TimeComponents) {

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // hour
        BuildDigitView(timerState.hour, stringResource(id = R.string.Date_Unit_Hours))

        // separator
        BuildDigitView(":")

        // minute
        BuildDigitView(timerState.minute, stringResource(id = R.string.Date_Unit_Minutes))

        // separator
        BuildDigitView(":")

        // second
        BuildDigitView(timerState.second, stringResource(id = R.string.Date_Unit_Seconds))
    }
}

@Composable
fun ExpiredView() {
    // Uses the muted color, unlike CalibratingView's theme text color, so an expired timer looks
    // inactive.
    val s = stringResource(id = R.string.Scheduler_Countdown_Expired)

    Text(
        text = s,
        modifier = Modifier.padding(start = 6.dp),
        color = colorResource(id = R.color.melroRioMutedColor),
        style = TextStyle(fontSize = 20.sp)
    )

}

/**
 * Draws one column: a large blue value with a smaller unit label below it, separated by a weighted
 * Spacer. When secondary keeps its empty default, the label row is still composed, so separators
 * stay aligned with the digit columns.
 */
@Composable
fun BuildDigitView(primary: String, secondary: String = "") {
    Column (
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) {
        // hour or minutes or seconds.
        Text(
            text = primary,
            modifier = Modifier.padding(start = 6.dp),
            color = colorResource(id = R.color.melroRioBlueColor),
            style = TextStyle(fontSize = 32.sp)
        )

        Spacer(modifier = Modifier.weight(1f))

        // unit in hour or minute or second.
        Text(
            text = secondary,
            modifier = Modifier.padding(start = 6.dp),
            color = MaterialTheme.colors.secondary,
            style = TextStyle(fontSize = 14.sp)
        )
    }
}
