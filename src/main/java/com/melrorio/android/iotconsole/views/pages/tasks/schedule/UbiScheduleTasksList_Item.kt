/*
 * Renders one schedule entry of a task list and lets the user switch that schedule on or off.
 * ListItem lays out a two-line description beside a toggle and forwards taps and long presses to
 * the caller's callbacks. ToggleView starts the toggle from the scheduler's current status and
 * passes each change to onClickToggle. onClickToggle sends the new status to the remote service
 * off the main thread and reports whether the call succeeded.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.schedule

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_toggle.UbiToggleView
import com.melrorio.android.iotconsole.entities.scheduler.SchedulerStatus
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.scheduler.setChannelSchedulerStatus
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tap and long press act on the whole padded item, while the toggle handles its own clicks.
 */
@Composable
internal fun ListItem(scheduler: UbiScheduler, onTap: () -> Unit, onLongPress: () -> Unit) {
    val ctx = LocalContext.current

    // pointerInput is keyed on both callbacks, so the gesture detector restarts with the new
    // lambdas when the caller supplies different ones. Otherwise it would keep invoking stale
    // callbacks.
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .pointerInput(onTap, onLongPress) {
                detectTapGestures(
                    onLongPress = { onLongPress() },
                    onTap = { onTap() }
                )
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The rounded background sits on the Row inside the outer padding, so the 16dp and 8dp
        // padding stays outside the card.
        Row(
            modifier = Modifier.background(
                UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                RoundedCornerShape(8.dp)
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            //
            // Making consistent width
            //
            Column(
                modifier = Modifier
                    .padding(horizontal = 8.dp, vertical = 16.dp)
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Primary description
                Text(
                    text = scheduler.computeDescriptionFor(ctx).primary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // Secondary description
                Text(
                    text = scheduler.computeDescriptionFor(ctx).secondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = 12.sp,
                        fontFamily = FontFamily.SansSerif
                    )
                )

                //
                // Fill the remaining height
                //
                Spacer(Modifier.weight(1f))
            }

            // The description column has weight 1f and fills the leftover width, while the toggle
            // only takes its natural width. This keeps toggles aligned at the right edge whatever
            // the text length.
            ToggleView(modifier = Modifier.wrapContentWidth(), scheduler = scheduler)
        }

    }
}

@Composable
internal fun ToggleView(modifier: Modifier = Modifier, scheduler: UbiScheduler) {
    val ctx = LocalContext.current

    // The lambda returns onClickToggle's Boolean, so the toggle receives true only when the remote
    // update did not throw.
    UbiToggleView(
        modifier,
        initState = scheduler.s_status.asBool,
        onToggle = { newState ->
            onClickToggle(ctx, newState, scheduler)
        },
    )
}

/**
 * Returns true after the remote status change completes, and false when any Exception was thrown;
 * the error is shown to the user rather than rethrown.
 */
internal suspend fun onClickToggle(
    ctx: Context,
    newState: Boolean,
    scheduler: UbiScheduler
): Boolean {
    return try {
        // Suspends the caller while the network call runs on the IO dispatcher, then resumes on
        // the caller's original dispatcher.
        withContext(Dispatchers.IO) {
            UbiRemoteService.singleton.setChannelSchedulerStatus(
                ctx,
                scheduler.channelId,
                scheduler.s_id,
                SchedulerStatus.fromBool(newState)
            )
        }
        true
    } catch (e: Exception) {
        // This runs after withContext has returned to the caller's dispatcher, so the dialog is
        // raised from the calling context.
        UbiApp.singleton.dialogEventDispatcher.showError(ctx, e)
        false
    }
}
