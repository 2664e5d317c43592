/*
 * Renders one scheduler as a row of a loop-tasks list and lets the user switch that scheduler's
 * status from the row. ListItem draws a rounded card with two one-line texts taken from the
 * scheduler's description and a toggle pushed to the right end. Taps and long presses on the card
 * go to the caller's callbacks. Flipping the toggle calls onClickToggle, which sends the new
 * status through the remote service on the IO dispatcher and shows an error dialog if the call
 * throws.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.loop

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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

@Composable fun ListItem(
    scheduler : UbiScheduler,
    onTap : () -> Unit,
    onLongPress : () -> Unit
) {
    // The context is read once in composition and used for both description lines below.
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .pointerInput(onTap, onLongPress) {
                // The pointer input is keyed on the callbacks, so this detector is reinstalled whenever
                // onTap or onLongPress changes and always invokes the current ones.
                detectTapGestures (
                    onLongPress = { onLongPress() },
                    onTap = { onTap() }
                )
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.background(
                UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                RoundedCornerShape(8.dp)
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Each Text calls computeDescriptionFor on its own, so the description is built
                // twice per composition, once for the primary line and once for the secondary
                // line.
                androidx.compose.material.Text(
                    text = scheduler.computeDescriptionFor(context).primary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                androidx.compose.material.Text(
                    text = scheduler.computeDescriptionFor(context).secondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = 12.sp,
                        fontFamily = FontFamily.SansSerif
                    )
                )
            }
            // The weighted spacer takes all leftover width, so the toggle always sits at the right
            // edge of the card however short the texts are.
            Spacer(modifier = Modifier.weight(1f))

            ToggleView(scheduler)
        }
    }
}

/**
 * The toggle starts from the scheduler's current s_status turned into a boolean.
 */
@Composable fun ToggleView ( scheduler : UbiScheduler ) {
    // The context is captured here because the onToggle lambda runs later, outside composition,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    // onToggle hands the toggle's new boolean to onClickToggle, and the lambda yields its Boolean
    // result back to the toggle.
    UbiToggleView(
        initState = scheduler.s_status.asBool,
        onToggle = { onClickToggle(context, it, scheduler) }
    )
}

// Returns true when the new status was sent; on failure an error dialog is shown and false is returned.
suspend fun onClickToggle (
    context : Context,
    newState : Boolean,
    scheduler : UbiScheduler
) : Boolean {
    try {
        // withContext suspends until the request finishes, so an exception thrown on the IO thread
        // is rethrown here and reaches the catch below.
        withContext(Dispatchers.IO) {
            UbiRemoteService.Companion.singleton.setChannelSchedulerStatus(
                context,
                scheduler.channelId,
                scheduler.s_id,
                SchedulerStatus.fromBool(newState)
            )
        }
        // This line is reached only when setChannelSchedulerStatus returned without throwing.
        return true
    } catch ( e : Exception ) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
    return false
}
