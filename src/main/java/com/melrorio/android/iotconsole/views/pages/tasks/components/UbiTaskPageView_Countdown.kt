/*
 * Builds a Compose screen that edits a countdown-style scheduler task for a channel and saves it.
 * The screen keeps the form in a MutableState and a reload counter. A launched load fills the form
 * from the scheduler and the channel's product id. Click helpers open the options or prompt
 * providers, write the chosen value into the form's fields and bump the counter so the rows
 * recompose. The submit helper serializes the form, saves it on the IO dispatcher and reports
 * progress through the app-wide dialog dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_input.UbiLabelValueRow
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderModifier
import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderPanelOption
import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_section_box.UbiSectionBox
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPort
import com.melrorio.android.iotconsole.entities.local.UbiTaskCommand
import com.melrorio.android.iotconsole.entities.scheduler.Save
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import com.melrorio.android.iotconsole.extensions.addingTimeInterval
import com.melrorio.android.iotconsole.extensions.computedTimeLabelOfDeciSeconds
import com.melrorio.android.iotconsole.extensions.hour
import com.melrorio.android.iotconsole.extensions.minute
import com.melrorio.android.iotconsole.extensions.startOfDay
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormCountdown
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun Countdown(channel: UbiChannel, scheduler: UbiScheduler, onNavigateBack: () -> Unit) {
    // This scope is bound to the composition, so coroutines started by the row and button click
    // handlers are cancelled when the screen leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // The same remembered instances go to the click helpers, which call open() on them, and to
    // UbiOptionsProviderModifier and UbiPromptProvider below, which host the panels those calls
    // request.
    val optionsProviderState = remember { UbiOptionsProviderState() }
    val promptProviderState = remember { UbiPromptProviderState() }

    // Stays 0 until the form has been loaded; bumped after every edit to recompose
    val reloadCounter = remember { mutableStateOf(0) }
    // The helpers write into nested fields of dataForm.value instead of assigning a new form,
    // which is why each edit also bumps reloadCounter.
    val dataForm = remember { mutableStateOf(UbiTaskDataFormCountdown.empty) }
    // Set to true by tapping the time row; DatePickerCountdown reads it to show the dialog and
    // clears it on confirm, dismiss or cancel.
    val showTimePicker = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the screen enters the composition. After the load, the
    // counter goes from 0 to 1, and that swaps the placeholder for the form.
    LaunchedEffect(Unit) {
        coroutineScope.launch {
            // loadDataCountdown is not a suspend function, so it runs to completion inside this
            // coroutine before the counter changes.
            loadDataCountdown(
                channel = channel,
                context = context,
                scheduler = scheduler,
                state = dataForm
            )
            reloadCounter.value += 1
        }
    }

    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A nonzero counter means loading finished; later edits only raise it further, so the form
        // stays visible.
        if (reloadCounter.value != 0) {
            UbiSectionBox {
                // The cast relies on loadDataCountdown having stored an UbiActionCommandPort in
                // s_port, either a matched option, the first option or UbiActionCommandPort.empty.
                UbiLabelValueRow(
                    label = stringResource(dataForm.value.s_port.label),
                    value = (dataForm.value.s_port.value as UbiActionCommandPort).label(context),
                    onClick = {
                        coroutineScope.launch {
                            onClickPortCountdown(
                                optionsProviderState,
                                context,
                                dataForm,
                                reloadCounter
                            )
                        }
                    }
                )

                // The cast relies on the load or onClickActionCountdown having stored an
                // UbiTaskCommand.Action.
                UbiLabelValueRow(
                    label = stringResource(dataForm.value.action_1.label),
                    value = (dataForm.value.action_1.value as UbiTaskCommand.Action).label(context),
                    description = dataForm.value.action_1.description,
                    onClick = {
                        coroutineScope.launch {
                            onClickActionCountdown(
                                optionsProviderState,
                                context,
                                dataForm,
                                reloadCounter
                            )
                        }
                    }
                )

                // The duration row appears only when the form reports requireDuration. Its value
                // is f_time, formatted as deci-seconds.
                if (dataForm.value.requireDuration) {
                    UbiLabelValueRow(
                        label = stringResource(dataForm.value.f_time.label),
                        value = dataForm.value.f_time.value.computedTimeLabelOfDeciSeconds(context),
                        description = dataForm.value.f_time.description,
                        onClick = {
                            coroutineScope.launch {
                                onClickDurationCountdown(
                                    promptProviderState,
                                    dataForm,
                                    reloadCounter,
                                    context
                                )
                            }
                        }
                    )
                }

                // Row for the start time; only the hour and minute of action_1_at can be changed
                // from it.
                DatePickerCountdown(showTimePicker, dataForm, dataForm.value.action_1_at.label)
            }

            Spacer(modifier = Modifier.size(24.dp))

            Button(
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = colorResource(R.color.melroRioBlueColor),
                    contentColor = Color.White,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                onClick = {
                    coroutineScope.launch {
                        goAheadCountdown(context, channel, scheduler, onNavigateBack, dataForm)
                    }
                },
            ) { Text(text = stringResource(R.string.Submit)) }
        } else {
            UbiLoadingPlaceHolderView()
        }
    }

    // These sit outside the Column and render whatever panel the click helpers' open() calls
    // request.
    UbiOptionsProviderModifier(optionsProviderState)
    UbiPromptProvider(promptProviderState)
}

/**
 * Rebuilds the form from the scheduler. It fills the option lists from the channel's product id,
 * selects the saved port and action when they appear in those lists, and copies the duration and
 * start time.
 */
internal fun loadDataCountdown(
    channel: UbiChannel,
    context: Context,
    scheduler: UbiScheduler,
    state: MutableState<UbiTaskDataFormCountdown>
) {
    // Starts from the empty form, then fills its fields one by one.
    state.value = UbiTaskDataFormCountdown.empty
    state.value.portOptions = UbiActionCommandPort.AllOf(channel.qrcode.productId(context))
    state.value.actionOptions = UbiTaskCommand.Action.allOf(channel.qrcode.productId(context))

    // Fallback chain: first() throws when nothing matches or the list is empty. For example, with
    // options [A, B] and a saved port C, A is chosen; with no options at all,
    // UbiActionCommandPort.empty is chosen.
    state.value.s_port.value = try {
        state.value.portOptions.first { scheduler.s_port == it }
    } catch (e: Exception) {
        try {
            state.value.portOptions.first()
        } catch (e: Exception) {
            UbiActionCommandPort.empty
        }
    }

    // Same fallback chain for the action: the saved action if it is listed, else the first option,
    // else UbiTaskCommand.Action.Empty.
    state.value.action_1.value = try {
        state.value.actionOptions.first { scheduler.action_1.action == it }
    } catch (e: Exception) {
        try {
            state.value.actionOptions.first()
        } catch (e: Exception) {
            UbiTaskCommand.Action.Empty
        }
    }

    // Copied without a range check, so it may be 0; only onClickActionCountdown raises 0 to
    // F_TIME_MIN when a duration action is picked.
    state.value.f_time.value = scheduler.action_1.f_time

    // Defaults to 00:10 of today
    state.value.action_1_at.value = scheduler.action_1_at.asFullDate
        ?: Date().startOfDay.addingTimeInterval(600L)
}

/**
 * Saves the form and navigates back on success. Any failure, including one while building the
 * body, is shown through the dialog dispatcher.
 */
internal suspend fun goAheadCountdown(
    context: Context,
    channel: UbiChannel,
    scheduler: UbiScheduler,
    onDone: () -> Unit,
    state: MutableState<UbiTaskDataFormCountdown>
) {
    val dispatcher = UbiApp.singleton.dialogEventDispatcher

    try {
        // The body is built before the loading indicator is shown; if this throws, the catch shows
        // the error and the finally still calls hideLoading.
        val body = state.value.asJSONObjectForSchedule(context, channel)

        dispatcher.showLoading()
        // Holds the loading indicator for 500 ms before the save starts, so every submit takes at
        // least that long.
        delay(500)

        // Only the save runs on Dispatchers.IO; the snack, onDone and the dialog calls run back on
        // the caller's dispatcher.
        withContext(Dispatchers.IO) {
            UbiScheduler.Save(context, channel.channelId, scheduler.s_id, body)
        }

        // The create or update success message is chosen from the scheduler's isNewScheduler flag.
        if (scheduler.isNewScheduler) {
            dispatcher.showSnack(
                context.getString(R.string.Scheduler_Operation_Create_Success)
            )
        } else {
            dispatcher.showSnack(
                context.getString(R.string.Scheduler_Operation_Update_Success)
            )
        }

        // Reached only after Save returns without throwing; here it runs the screen's
        // onNavigateBack.
        onDone()

    } catch (e: Exception) {
        dispatcher.showError(context, e)
    } finally {
        // Runs on success and on every failure, so the indicator never stays up.
        dispatcher.hideLoading()
    }
}

/**
 * Prompts for a new duration as text, with the current f_time as the starting value. An empty
 * submission or a closed prompt counts as a cancel and shows nothing. Text that is not an integer,
 * or a value outside F_TIME_MIN..F_TIME_MAX, raises InvalidInput, which is shown as an error.
 */
internal suspend fun onClickDurationCountdown(
    state: UbiPromptProviderState,
    editor: MutableState<UbiTaskDataFormCountdown>,
    reloadCounter: MutableState<Int>,
    context: Context
) {
    try {
        val r = state.open(
            type = PromptType.Text,
            title = null,
            message = context.getString(editor.value.f_time.description),
            initValue = editor.value.f_time.value.toString(),
            placeholder = context.getString(R.string.Input_Placeholder),
            submitButtonLabel = context.getString(R.string.Submit)
        )

        when (r) {
            is UbiPromptProviderState.Result.Submit -> {
                val value = r.result
                // An empty submit is treated like closing the prompt and is silently ignored by
                // the catch below.
                if (value != "") {
                    var intValue = 0
                    try {
                        // Fails on input such as "abc" or "1.5", which becomes
                        // UbiError.InvalidInput.
                        intValue = value.toInt()
                    } catch (e: Exception) {
                        throw UbiError.InvalidInput
                    }

                    // The range is inclusive at both ends. The counter is bumped only when the
                    // value is stored.
                    if (intValue in UbiTaskCommand.F_TIME_MIN..UbiTaskCommand.F_TIME_MAX) {
                        editor.value.f_time.value = intValue
                        reloadCounter.value += 1
                    } else {
                        throw UbiError.InvalidInput
                    }
                } else {
                    throw UbiError.UserCancelled
                }
            }
            else -> throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        // The errors thrown above land here: UserCancelled is swallowed, and anything else,
        // including InvalidInput, goes to the dialog dispatcher.
        when (e) {
            is UbiError.UserCancelled -> {}
            else -> {
                val dispatcher = UbiApp.singleton.dialogEventDispatcher
                dispatcher.showError(context, e)
            }
        }
    }
}

/**
 * Offers the form's port options by label and stores the selected port. A closed panel counts as a
 * cancel and shows nothing.
 */
internal suspend fun onClickPortCountdown(
    state: UbiOptionsProviderState,
    context: Context,
    editor: MutableState<UbiTaskDataFormCountdown>,
    reloadCounter: MutableState<Int>
) {
    try {
        val r = state.open(
            title = context.getString(editor.value.s_port.label),
            options = editor.value.portOptions.map {
                // raw carries the port object itself, so the result can be cast back without
                // matching labels.
                UbiOptionsProviderPanelOption(label = it.label(context), raw = it)
            }
        )

        when (r) {
            is UbiOptionsProviderState.Result.Submit -> {
                // If the submitted raw value is not a port, nothing is stored, the counter is not
                // bumped and no error is shown.
                val port = r.result.raw as? UbiActionCommandPort
                if (port != null) {
                    editor.value.s_port.value = port
                    reloadCounter.value += 1
                }
            }
            else -> throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        when (e) {
            is UbiError.UserCancelled -> {}
            else -> {
                val dispatcher = UbiApp.singleton.dialogEventDispatcher
                dispatcher.showError(context, e)
            }
        }
    }
}

/**
 * Offers the form's action options and stores the selected action. If a duration action is picked
 * while the duration is 0, the duration is raised to the minimum.
 */
internal suspend fun onClickActionCountdown(
    state: UbiOptionsProviderState,
    context: Context,
    editor: MutableState<UbiTaskDataFormCountdown>,
    reloadCounter: MutableState<Int>
) {
    try {
        val r = state.open(
            title = context.getString(editor.value.action_1.label),
            options = editor.value.actionOptions.map {
                UbiOptionsProviderPanelOption(label = it.label(context), raw = it)
            }
        )

        when (r) {
            is UbiOptionsProviderState.Result.Submit -> {
                val action = r.result.raw as? UbiTaskCommand.Action
                if (action != null) {
                    editor.value.action_1.value = action

                    // Duration actions need a non-zero duration
                    if (action == UbiTaskCommand.Action.ToggleOn_Duration
                        || action == UbiTaskCommand.Action.ToggleOff_Duration
                    ) {
                        // Only 0 is replaced. For example, f_time 0 with ToggleOn_Duration becomes
                        // F_TIME_MIN, while f_time 30 is kept.
                        if (editor.value.f_time.value == 0) {
                            editor.value.f_time.value = UbiTaskCommand.F_TIME_MIN
                        }
                    }
                    // The counter is bumped even when the duration is unchanged, so
                    // requireDuration and the action label are reread.
                    reloadCounter.value = reloadCounter.value + 1
                }
            }
            else -> throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        when (e) {
            is UbiError.UserCancelled -> {}
            else -> {
                val dispatcher = UbiApp.singleton.dialogEventDispatcher
                dispatcher.showError(context, e)
            }
        }
    }
}

/**
 * Tapping the row opens a Material3 DatePickerDialog that holds a TimePicker. Confirming keeps the
 * calendar day of action_1_at and replaces its time of day. The row shows the stored time as
 * HH:mm.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatePickerCountdown(
    showTimePicker: MutableState<Boolean>,
    dataForm: MutableState<UbiTaskDataFormCountdown>,
    labelRes: Int
) {
    // Lambdas are remembered with their captured state as keys, so they keep the same identity
    // across recompositions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(showTimePicker) { { showTimePicker.value = true } })
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showTimePicker.value) {
            // The time picker state is created inside this branch, so each opening starts from the
            // currently stored time.
            val initialTime = dataForm.value.action_1_at.value as Date

            val datePickerState = rememberTimePickerState(
                initialHour = initialTime.hour,
                initialMinute = initialTime.minute,
                is24Hour = true,
            )
            DatePickerDialog(
                onDismissRequest = remember(showTimePicker) {
                    {
                        // Dismissing the dialog only closes it; action_1_at is left as it was.
                        showTimePicker.value = false
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = remember(
                            datePickerState,
                            dataForm,
                            showTimePicker
                        ) {
                            {
                                // New value is startOfDay plus the picked hours and minutes in
                                // seconds: 14:05 gives 14*3600 + 5*60 = 50700. The counter is not
                                // bumped; the row picks up the new time when showTimePicker
                                // turning false recomposes it.
                                dataForm.value.action_1_at.value =
                                    (dataForm.value.action_1_at.value as Date).startOfDay.addingTimeInterval(
                                        (datePickerState.hour * 3600 + datePickerState.minute * 60).toLong()
                                    )
                                showTimePicker.value = false
                            }
                        },
                    ) {
                        Text(text = stringResource(android.R.string.ok))
                    }
                },
                dismissButton = {
                    TextButton(onClick = remember(showTimePicker) {
                        {
                            // Cancel matches dismiss: it closes the dialog without touching
                            // action_1_at.
                            showTimePicker.value = false
                        }
                    }) { Text(text = stringResource(android.R.string.cancel)) }
                },
                colors = DatePickerDefaults.colors(containerColor = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor),
                content = {
                    TimePicker(
                        state = datePickerState,
                        modifier = Modifier
                            .background(color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
                            .padding(16.dp)
                            .wrapContentSize()
                            .align(Alignment.CenterHorizontally)
                    )
                }
            )
        }

        // The row's label comes from action_1_at's label resource, passed in as labelRes.
        Text(text = stringResource(labelRes), color = MaterialTheme.colors.secondary)

        // A description of 0 means no help text resource, so the help button is shown only for a
        // nonzero id.
        if (dataForm.value.action_1_at.description != 0) {
            UbiHelpButton(
                title = stringResource(dataForm.value.action_1_at.label),
                content = HelpButtonContent.Text(
                    stringResource(dataForm.value.action_1_at.description)
                )
            )
        }

        // The weighted spacer pushes the time badge to the right end of the row.
        Spacer(modifier = Modifier.weight(1f))

        // The same Date cast as above; load and confirm only ever store a Date here.
        val time = (dataForm.value.action_1_at.value as Date)

        // Both parts are zero-padded to two digits, so 9 hours and 5 minutes shows as "09:05".
        Text(
            text = "${
                time.hour.toString().padStart(2, '0')
            }:${
                time.minute.toString().padStart(2, '0')
            }",
            modifier = Modifier
                .background(
                    color = UbiAppStyle.styleSheet.melroRioRopeColor,
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(5.dp)
        )
    }
}
