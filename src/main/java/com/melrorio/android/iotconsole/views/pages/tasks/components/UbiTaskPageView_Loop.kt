/*
 * Builds the page that edits one loop scheduler of a channel and saves it. Loop keeps one form
 * object in state, which loadDataLoop fills once from the scheduler and from the options of the
 * channel's product before any row is drawn. Most rows launch a handler that opens a picker, sheet
 * or number prompt, checks the answer, writes it into the form in place and bumps the shared
 * counter so the page redraws. Handlers drop a dismissed dialog silently as UserCancelled and show
 * other errors through the app's dialog dispatcher. The confirm button passes the form to
 * goAheadLoop, which stores it and leaves the page only on success.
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
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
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
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_input.UbiLabelValueRow
import com.melrorio.android.iotconsole.components.ubi_input.UbiToggleRow
import com.melrorio.android.iotconsole.components.ubi_input.UbiToggleRowStyle
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_multiple_options_provider.UbiMultipleOptionsProviderModifier
import com.melrorio.android.iotconsole.components.ubi_multiple_options_provider.UbiMultipleOptionsProviderPanelOption
import com.melrorio.android.iotconsole.components.ubi_multiple_options_provider.UbiMultipleOptionsProviderState
import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderModifier
import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderPanelOption
import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_section_box.UbiSectionBox
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProvider
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPort
import com.melrorio.android.iotconsole.entities.local.UbiTaskCommand
import com.melrorio.android.iotconsole.entities.scheduler.SchedulerType
import com.melrorio.android.iotconsole.entities.scheduler.SchedulerWeekday
import com.melrorio.android.iotconsole.entities.scheduler.Save
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import com.melrorio.android.iotconsole.entities.scheduler.label
import com.melrorio.android.iotconsole.extensions.computedTimeLabelByMinutes
import com.melrorio.android.iotconsole.extensions.computedTimeLabelOfDeciSeconds
import com.melrorio.android.iotconsole.extensions.hour
import com.melrorio.android.iotconsole.extensions.hoursToMinutes
import com.melrorio.android.iotconsole.extensions.isValidLoopTaskCounterMax
import com.melrorio.android.iotconsole.extensions.minute
import com.melrorio.android.iotconsole.extensions.startOfDay
import com.melrorio.android.iotconsole.extensions.string
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar
import java.util.Date

/**
 * Draws the loop-task form for scheduler on channel and calls onNavigateBack after a successful
 * save. All dialog states are remembered here so they survive recomposition. The same instances go
 * both to the handlers, which open them, and to the provider composables at the end, which display
 * them.
 */
@Composable
fun Loop(channel: UbiChannel, scheduler: UbiScheduler, onNavigateBack: () -> Unit) {
    // Handlers are suspend functions that wait for a dialog answer, so each click launches them in
    // this scope instead of running them inside the click callback.
    val scope = rememberCoroutineScope()
    val prompt = remember { UbiPromptProviderState() }
    val options = remember { UbiOptionsProviderState() }
    val transactionProvider = remember { UbiSystemConfirmationsProviderState() }
    val multipleOptionsProvider = remember { UbiMultipleOptionsProviderState() }
    val context = LocalContext.current
    // Form fields are changed in place, so every handler bumps this counter after a change.
    // Reading it in the Column below makes each bump recompose the page. Zero means the first load has not
    // finished.
    var stateCounter = remember { mutableStateOf(0) }

    // Holds the single form object for this page. Only loadDataLoop assigns a new object;
    // everything else changes the fields of the current one.
    var dataForm = remember { mutableStateOf(UbiTaskDataFormLoop.empty) }

    // date picker(UI)
    val showDatePickerActionBegin = remember { mutableStateOf(false) }
    // There is one flag per time dialog. The picker row reads its flag, so setting it true opens
    // the dialog, and setting it false closes the dialog and redraws the row with the stored time.
    val showDatePickerActionEnd = remember { mutableStateOf(false) }

    // With Unit as key, the effect runs once when the page enters composition, not on every
    // redraw. loadDataLoop does not suspend, so the bump right after it happens only when every
    // field has been filled.
    LaunchedEffect(Unit) {
        scope.launch {
            loadDataLoop(channel, context, scheduler, dataForm)
            stateCounter.value = stateCounter.value + 1
        }
    }
    Column(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // All rows below read dataForm only after this check, so none of them renders the empty
        // form.
        if (stateCounter.value == 0) {
            UbiLoadingPlaceHolderView()
        } else {
            UbiSectionBox {
                // Port row: shows the chosen entry of portOptions and opens the single-choice
                // sheet through onClickPortLoop.
                UbiLabelValueRow(
                    label = stringResource(dataForm.value.s_port.label),
                    value = (dataForm.value.s_port.value as UbiActionCommandPort).label(context),
                    onClick = {
                        scope.launch {
                            onClickPortLoop(options, context, dataForm, stateCounter)
                        }
                    },
                )
            }
            Spacer(Modifier.size(24.dp))

            // Repeat days and the begin/end window apply only when the form infers a Loop
            // scheduler type. For any other type, a message panel takes their place and these
            // fields are not offered for editing.
            if (dataForm.value.inferredSchedulerType == SchedulerType.Loop) {
                UbiSectionBox {
                    UbiLabelValueRow(
                        label = stringResource(dataForm.value.s_repeat.label),
                        value = dataForm.value.s_repeat.value.label(context),
                        description = dataForm.value.s_repeat.description,
                        onClick = {
                            scope.launch {
                                onClickRepeatByWeekDaysLoop(
                                    multipleOptionsProvider,
                                    context,
                                    dataForm,
                                    stateCounter
                                )
                            }
                        },
                    )
                    // The toggle writes straight into the form field and bumps the counter itself,
                    // because Compose does not observe the field change alone.
                    UbiToggleRow(
                        style = UbiToggleRowStyle.Inline,
                        label = context.getString(dataForm.value.isEnabledActionBeginEnd.label),
                        state = dataForm.value.isEnabledActionBeginEnd.value,
                        description = context.getString(dataForm.value.isEnabledActionBeginEnd.description),
                        onChange = {
                            dataForm.value.isEnabledActionBeginEnd.value = it
                            stateCounter.value = stateCounter.value + 1
                        },
                    )
                    // The two time rows appear only while the window is switched on. They write
                    // actionBegin and actionEnd without bumping the counter. Closing their dialog
                    // changes showDatePicker, which redraws the row that reads the new time.
                    if (dataForm.value.isEnabledActionBeginEnd.value) {
                        DatePickerActionBegin(
                            showDatePickerActionBegin,
                            dataForm,
                            dataForm.value.actionBegin.label
                        )
                        DatePickerActionEnd(
                            showDatePickerActionEnd,
                            dataForm,
                            dataForm.value.actionEnd.label
                        )

                    }
                }
                Spacer(Modifier.size(24.dp))
            } else {
                UbiMessagePanel(
                    message = stringResource(R.string.Scheduler_Loop_ActionBeginEnd_NoNeedForLoopX)
                )
            }

            UbiSectionBox {
                UbiLabelValueRow(
                    label = stringResource(dataForm.value.action.label),
                    value = dataForm.value.action.value.label(context),
                    onClick = {
                        scope.launch {
                            onClickActionLoop(options, context, dataForm, stateCounter)
                        }
                    },
                )
                // The two duration rows follow the action: OnThenOff lists on before off, and any
                // other action lists off before on, matching how loadDataLoop maps action_1 and
                // action_2. Only the display order changes; each row always edits the same field.
                when (dataForm.value.action.value) {
                    UbiTaskDataFormLoop.LoopAction.OnThenOff -> {
                        UbiLabelValueRow(
                            label = stringResource(dataForm.value.action_on_duration.label),
                            value = dataForm.value.action_on_duration.value.computedTimeLabelByMinutes(
                                context
                            ),
                            onClick = {
                                scope.launch {
                                    onClickToggleOnDuration(prompt, dataForm, stateCounter, context)
                                }
                            },
                        )
                        UbiLabelValueRow(
                            label = stringResource(dataForm.value.action_off_duration.label),
                            value = dataForm.value.action_off_duration.value.computedTimeLabelByMinutes(
                                context
                            ),
                            onClick = {
                                scope.launch {
                                    onClickToggleOffDuration(prompt, dataForm, stateCounter, context)
                                }
                            },
                        )
                    }

                    else -> {
                        UbiLabelValueRow(
                            label = stringResource(dataForm.value.action_off_duration.label),
                            value = dataForm.value.action_off_duration.value.computedTimeLabelByMinutes(
                                context
                            ),
                            onClick = {
                                scope.launch {
                                    onClickToggleOffDuration(prompt, dataForm, stateCounter, context)
                                }
                            },
                        )
                        UbiLabelValueRow(
                            label = stringResource(dataForm.value.action_on_duration.label),
                            value = dataForm.value.action_on_duration.value.computedTimeLabelByMinutes(
                                context
                            ),
                            onClick = {
                                scope.launch {
                                    onClickToggleOnDuration(prompt, dataForm, stateCounter, context)
                                }
                            },
                        )
                    }

                }

                // Counter row: onClickCounterMax first asks between forever and a custom count,
                // then prompts for the number in the custom case.
                UbiLabelValueRow(
                    label = stringResource(dataForm.value.counter_max.label),
                    value = dataForm.value.counter_max.value.label(context),
                    onClick = {
                        scope.launch {
                            onClickCounterMax(
                                transactionProvider,
                                prompt,
                                dataForm,
                                stateCounter,
                                context
                            )
                        }
                    },
                )
                // 结束后后续操作
                UbiLabelValueRow(
                    label = stringResource(dataForm.value.finalAction.label),
                    value = dataForm.value.finalAction.value.label(context),
                    description = dataForm.value.finalAction.description,
                    onClick = {
                        scope.launch {
                            onClickFinalAction(options, context, dataForm, stateCounter)
                        }
                    },
                )
                // The duration row is shown only when requireFinalActionDuration is true. Its
                // value is displayed with computedTimeLabelOfDeciSeconds, unlike the loop
                // durations above, which use computedTimeLabelByMinutes.
                if (dataForm.value.requireFinalActionDuration) {
                    // 结束后动作可能需要提供一个时间
                    UbiLabelValueRow(
                        label = stringResource(dataForm.value.finalAction_f_time.label),
                        value = dataForm.value.finalAction_f_time.value.computedTimeLabelOfDeciSeconds(
                            context
                        ),
                        description = dataForm.value.finalAction_f_time.description,
                        onClick = {
                            scope.launch {
                                onClickFinalActionDuration(prompt, dataForm, stateCounter, context)
                            }
                        },
                    )
                }
            }
            Spacer(Modifier.size(24.dp))
            val containerShape = RoundedCornerShape(8.dp)
            val buttonColors = ButtonDefaults.buttonColors(
                backgroundColor = colorResource(R.color.melroRioBlueColor),
                contentColor = Color.White
            )
            // goAheadLoop reads dataForm when it runs, so it saves whatever the form holds at the
            // moment the button is pressed.
            Button(
                onClick = {
                    scope.launch {
                        goAheadLoop(context, channel, scheduler, onNavigateBack, dataForm)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = containerShape,
                colors = buttonColors,
            ) {
                Text(text = stringResource(R.string.Confirm))
            }
        }
    }
    // Providers
    UbiSystemConfirmationsProvider(transactionProvider)
    // These composables sit outside the Column, so they are present even while the placeholder is
    // shown. Each receives one of the state holders remembered at the top of Loop, the same
    // instances the handlers call open() on.
    UbiMultipleOptionsProviderModifier(multipleOptionsProvider)
    UbiOptionsProviderModifier(options)
    UbiPromptProvider(prompt)
}

/**
 * Row showing the begin time of the window; tapping it opens a dialog with a 24-hour TimePicker,
 * using DatePickerDialog only as the dialog frame. Confirm writes the picked hour and minute into
 * actionBegin. Cancel and a dismiss request only close the dialog and leave the value unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatePickerActionBegin(
    showDatePicker: MutableState<Boolean>,
    dataForm: MutableState<UbiTaskDataFormLoop>,
    labelRes: Int

) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                showDatePicker.value = true
            }
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (showDatePicker.value) {
            // The picker state is created inside the if, so it leaves composition when the dialog
            // closes. It is seeded again from the current actionBegin each time the dialog opens,
            // so an earlier unconfirmed pick is not kept.
            val timePickerState = rememberTimePickerState(
                initialHour = dataForm.value.actionBegin.value.hour,
                initialMinute = dataForm.value.actionBegin.value.minute,
                is24Hour = true,
            )
            DatePickerDialog(
                onDismissRequest = {
                    showDatePicker.value = false
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            dataForm.value.actionBegin.value = Calendar.getInstance().apply {
                                // Starting from the existing date keeps its day and every field
                                // other than hour and minute. Example: a begin time at the start
                                // of a day, confirmed as 07:30, becomes 07:30 on that same day.
                                time = dataForm.value.actionBegin.value
                                set(Calendar.HOUR_OF_DAY, timePickerState.hour)
                                set(Calendar.MINUTE, timePickerState.minute)
                            }.time
                            showDatePicker.value = false
                        }
                    ) { Text(text = stringResource(R.string.Confirm)) }
                },
                dismissButton = {
                    TextButton(onClick = { showDatePicker.value = false }) {
                        Text(text = stringResource(android.R.string.cancel))
                    }
                },
                colors = DatePickerDefaults.colors(containerColor = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
            ) {
                TimePicker(
                    state = timePickerState,
                    modifier = Modifier
                        .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
                        .padding(16.dp)
                        .wrapContentSize()
                        .align(Alignment.CenterHorizontally)

                )

            }
        }
        Text(
            text = stringResource(labelRes),
            color = MaterialTheme.colors.secondary
        )
        // The weighted spacer takes the free width and pushes the time badge to the right end of
        // the row.
        Spacer(Modifier.weight(1f))
        // Shows the time as two-digit hour and minute, so hour 7 and minute 5 read "07:05".
        Text(
            text = dataForm.value.actionBegin.value.hour.toString().padStart(2, '0') + ":" +
                    dataForm.value.actionBegin.value.minute.toString().padStart(2, '0'),
            modifier = Modifier
                .background(
                    UbiAppStyle.styleSheet.melroRioRopeColor,
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(5.dp)
        )
    }
    Divider(modifier = Modifier.padding(horizontal = 12.dp))
}


/**
 * Same row and dialog as DatePickerActionBegin, but it reads and writes actionEnd. Confirm keeps
 * the day of the stored end time and replaces only hour and minute.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatePickerActionEnd(
    showDatePicker: MutableState<Boolean>,
    dataForm: MutableState<UbiTaskDataFormLoop>,
    labelRes: Int

) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                showDatePicker.value = true
            }
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (showDatePicker.value) {
            // As in the begin row, this state is reseeded from actionEnd each time the dialog
            // opens.
            val timePickerState = rememberTimePickerState(
                initialHour = dataForm.value.actionEnd.value.hour,
                initialMinute = dataForm.value.actionEnd.value.minute,
                is24Hour = true,
            )
            DatePickerDialog(
                onDismissRequest = {
                    showDatePicker.value = false
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            dataForm.value.actionEnd.value = Calendar.getInstance().apply {
                                time = dataForm.value.actionEnd.value
                                set(Calendar.HOUR_OF_DAY, timePickerState.hour)
                                set(Calendar.MINUTE, timePickerState.minute)
                            }.time
                            showDatePicker.value = false
                        }
                    ) { Text(text = stringResource(R.string.Confirm)) }
                },
                dismissButton = {
                    TextButton(onClick = { showDatePicker.value = false }) {
                        Text(text = stringResource(android.R.string.cancel))
                    }
                },
                colors = DatePickerDefaults.colors(
                    containerColor = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor
                )
            ) {
                TimePicker(
                    state = timePickerState,
                    modifier = Modifier
                        .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
                        .padding(16.dp)
                        .wrapContentSize()
                        .align(Alignment.CenterHorizontally)

                )

            }
        }
        Text(
            text = stringResource(labelRes),
            color = MaterialTheme.colors.secondary
        )
        Spacer(Modifier.weight(1f))
        Text(
            text = dataForm.value.actionEnd.value.hour.toString().padStart(2, '0') + ":" +
                    dataForm.value.actionEnd.value.minute.toString().padStart(2, '0'),
            modifier = Modifier
                .background(
                    UbiAppStyle.styleSheet.melroRioRopeColor,
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(5.dp)
        )
    }
}

/**
 * Fills the form from scheduler, starting over from an empty form. Options are set first because
 * the port and the final action are then looked up in those lists. Each lookup that finds nothing
 * falls back to a default instead of failing the load.
 */
internal fun loadDataLoop(
    channel: UbiChannel,
    context: Context,
    scheduler: UbiScheduler,
    dataForm: MutableState<UbiTaskDataFormLoop>
) {
    // reset the form
    dataForm.value = UbiTaskDataFormLoop.empty

    // update options
    dataForm.value.portOptions =
        UbiActionCommandPort.AllOf(
            channel.qrcode.productId(context)
        )
    // Final-action choices depend on the product id from the channel's QR code, the same key used
    // for portOptions above.
    dataForm.value.finalActionOptions =
        UbiTaskCommand.Action.allFinalActionsOf(
            channel.qrcode.productId(context)
        )

    // update from scheduler
    // port
    dataForm.value.s_port.value = try {
        // first throws NoSuchElementException when no option equals the stored port; the catch
        // then selects UbiActionCommandPort.empty.
        dataForm.value.portOptions.first { scheduler.s_port == it }
    } catch (e:Exception) {
        UbiActionCommandPort.empty
    }
    // action per iteration
    val action = try {
        // If FromScheduler throws for this scheduler, the form starts with OnThenOff.
        UbiTaskDataFormLoop.LoopAction.FromScheduler(scheduler)
    } catch (e: Exception) {
        UbiTaskDataFormLoop.LoopAction.OnThenOff
    }
    dataForm.value.action.value = action
    // With OnThenOff, action_1_duration fills the on duration and action_2_duration the off
    // duration. A missing duration defaults to 1.hoursToMinutes.
    if (action == UbiTaskDataFormLoop.LoopAction.OnThenOff) {
        val on = scheduler.action_1_duration.value ?: 1.hoursToMinutes
        val off = scheduler.action_2_duration.value ?: 1.hoursToMinutes
        dataForm.value.action_on_duration.value = on
        dataForm.value.action_off_duration.value = off
    } else {
        // For any other action the two are swapped. Example: action_1_duration 30 and
        // action_2_duration 90 give an off duration of 30 and an on duration of 90.
        val on = scheduler.action_1_duration.value ?: 1.hoursToMinutes
        val off = scheduler.action_2_duration.value ?: 1.hoursToMinutes
        dataForm.value.action_on_duration.value = off
        dataForm.value.action_off_duration.value = on
    }
    // final action
    dataForm.value.finalAction.value = try {
        // Keeps the stored final action if the product offers it, otherwise the first offered
        // action, and with no options at all, Action.Empty.
        dataForm.value.finalActionOptions.first { it == scheduler.final_action.action }
    } catch (e: Exception) {
        try {
            dataForm.value.finalActionOptions.first()
        } catch (e: Exception) {
            UbiTaskCommand.Action.Empty
        }
    }
    // final action duration
    dataForm.value.finalAction_f_time.value = scheduler.final_action.f_time
    // actionBegin & actionEnd
    val actionBegin = scheduler.action_1_at.asHHMMDate ?: Date().startOfDay
    // A missing begin or end time falls back to the start of today.
    val actionEnd = scheduler.action_2_at.asHHMMDate ?: Date().startOfDay
    dataForm.value.actionBegin.value = actionBegin
    dataForm.value.actionEnd.value = actionEnd
    // The window counts as switched off only when both times equal the start of today, which is
    // what two missing times produce. Example: begin and end both at today's 00:00 turn it off; a
    // begin at 08:00 keeps it on.
    dataForm.value.isEnabledActionBeginEnd.value =
        !(actionBegin == actionEnd && actionBegin == Date().startOfDay)
    // repeat
    if (scheduler.s_repeat.isEmpty()) {
        // An empty repeat list is shown as every day in SchedulerWeekday.weekdays; a non-empty one
        // is taken as stored.
        dataForm.value.s_repeat.value = SchedulerWeekday.weekdays
    } else {
        dataForm.value.s_repeat.value = scheduler.s_repeat
    }
    // FromInt turns the stored count into the form's CounterMax. The counter prompt treats an int
    // of 0 as having no count to prefill.
    dataForm.value.counter_max.value =
        UbiTaskDataFormLoop.CounterMax.FromInt(scheduler.counter_max)
}

/**
 * Saves the form as the scheduler's content and returns to the previous page on success. On any
 * failure the error is shown and the page stays open with the form as edited, so Confirm can be
 * pressed again. The finally block hides the loading overlay in every case, including when
 * building the JSON fails before the overlay was shown.
 */
internal suspend fun goAheadLoop(
    context: Context,
    channel: UbiChannel,
    scheduler: UbiScheduler,
    onNavigateBack: () -> Unit,
    dataForm: MutableState<UbiTaskDataFormLoop>
) {
    try {
        // The JSON is built before the loading overlay. A form that cannot be serialised therefore
        // fails with the stored schedulers untouched.
        val json = dataForm.value.asJSONObjectForSchedule(context, channel)
        UbiApp.singleton.dialogEventDispatcher.showLoading()
        // Waits half a second with the overlay showing before the save starts.
        delay(500)
        withContext(Dispatchers.IO) {
            // A new scheduler (empty id) is created; an existing one is updated in place, so no
            // other loop task is touched and a failed save leaves the stored one as it was.
            UbiScheduler.Save(context, channel.channelId, scheduler.s_id, json)
        }
        // The success text depends on whether the scheduler opened in this page was new.
        if (scheduler.isNewScheduler) {
            UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Scheduler_Operation_Create_Success))
        } else {
            UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Scheduler_Operation_Update_Success))
        }
        onNavigateBack()
    } catch (e: Exception) {
        // Errors from building the JSON, from Save or from the snack calls all land here.
        // onNavigateBack is skipped because it comes after them.
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    } finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

/**
 * Edits the final-action duration through a number prompt prefilled with the current value. Input
 * that is not an integer, or lies outside F_TIME_MIN..F_TIME_MAX, is reported as InvalidInput and
 * leaves the form unchanged. A dismissed prompt changes nothing and shows nothing.
 */
internal suspend fun onClickFinalActionDuration(
    prompt: UbiPromptProviderState,
    dataForm: MutableState<UbiTaskDataFormLoop>,
    stateCounter: MutableState<Int>,
    context: Context
) {
    try {
        val result = prompt.open(
            type = PromptType.Number,
            title = context.getString(dataForm.value.finalAction_f_time.label),
            message = context.getString(dataForm.value.finalAction_f_time.description),
            initValue = dataForm.value.finalAction_f_time.value.string,
            placeholder = context.getString(R.string.Input_Placeholder),
            submitButtonLabel = context.getString(R.string.Confirm)
        )
        if (result is UbiPromptProviderState.Result.Submit) {
            try {
                val value = Integer.parseInt(result.result)
                // The range check throws inside the inner try, so it is caught below and rethrown
                // as the same InvalidInput as a parse failure. Example: "abc" fails parseInt and a
                // number above F_TIME_MAX fails here, and both show the same error.
                if (value !in UbiTaskCommand.F_TIME_MIN..UbiTaskCommand.F_TIME_MAX) {
                    throw UbiError.InvalidInput
                }
                dataForm.value.finalAction_f_time.value = value
                stateCounter.value = stateCounter.value + 1
            } catch (e: Exception) {
                throw UbiError.InvalidInput
            }
        } else {
            // A non-Submit result is turned into UserCancelled so it reaches the outer catch but
            // is filtered out before showError. Every handler below uses the same pattern.
            throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}

/**
 * Lets the user pick the port from the portOptions loaded by loadDataLoop. The chosen option's raw
 * value must be an UbiActionCommandPort. If it is not, the form stays as it was and no redraw is
 * triggered.
 */
internal suspend fun onClickPortLoop(
    options: UbiOptionsProviderState,
    context: Context,
    dataForm: MutableState<UbiTaskDataFormLoop>,
    stateCounter: MutableState<Int>
) {
    try {
        val resultOptions = dataForm.value.portOptions.map {
            UbiOptionsProviderPanelOption(raw = it, label = it.label(context))
        }
        val result = options.open(
            title = context.getString(dataForm.value.s_port.label),
            options = resultOptions
        )
        if (result is UbiOptionsProviderState.Result.Submit) {
            (result.result.raw as? UbiActionCommandPort)?.also {
                dataForm.value.s_port.value = it
                stateCounter.value = stateCounter.value + 1
            }
        } else {
            throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}

// 重复
internal suspend fun onClickRepeatByWeekDaysLoop(
    multipleOptionsState: UbiMultipleOptionsProviderState,
    context: Context,
    dataForm: MutableState<UbiTaskDataFormLoop>,
    stateCounter: MutableState<Int>
) {
    // Edits the repeat days with a multi-choice sheet that lists every weekday and starts with the
    // days already in s_repeat ticked. A submitted selection replaces the whole list.
    try {
        val weekdays = SchedulerWeekday.weekdays
        val options = weekdays.map { UbiMultipleOptionsProviderPanelOption(label = it.label(context), raw = it) }
        // The safe cast skips options whose raw value is not a weekday. The rest are preselected
        // when s_repeat contains them.
        val defaultSelectedOptions =  options.filter { it.raw as? SchedulerWeekday != null && dataForm.value.s_repeat.value.contains(it.raw) }
        val result = multipleOptionsState.open(
            title = context.getString(dataForm.value.s_repeat.label),
            options = options,
            initOptions = defaultSelectedOptions
        )
        if (result is UbiMultipleOptionsProviderState.Result.Submit) {
            // An empty selection is kept as an empty list. On the next load, an empty s_repeat is
            // read back as the full weekday list (see loadDataLoop).
            val weekdays: List<SchedulerWeekday> = result.result.mapNotNull { it.raw as? SchedulerWeekday }
            dataForm.value.s_repeat.value = weekdays
            stateCounter.value = stateCounter.value + 1
        } else {
            throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}


// 结束后操作
internal suspend fun onClickFinalAction(
    options: UbiOptionsProviderState,
    context: Context,
    dataForm: MutableState<UbiTaskDataFormLoop>,
    stateCounter: MutableState<Int>
) {
    // Lets the user pick the final action from finalActionOptions. After a submit the value
    // changes and the page redraws, which reads requireFinalActionDuration again to show or hide
    // the duration row.
    try {
        val resultOptions = dataForm.value.finalActionOptions.map {
            UbiOptionsProviderPanelOption(raw = it, label = it.label(context))
        }
        val result = options.open(
            title = context.getString(dataForm.value.finalAction.label),
            options = resultOptions
        )
        if (result is UbiOptionsProviderState.Result.Submit) {
            (result.result.raw as? UbiTaskCommand.Action)?.also {
                dataForm.value.finalAction.value = it
                // Picking a timed final action while f_time is 0 seeds 10, the smallest value
                // accepted by onClickFinalActionDuration. This way the form never holds a duration the editor would
                // reject.
                if ((it == UbiTaskCommand.Action.ToggleOn_Duration || it == UbiTaskCommand.Action.ToggleOff_Duration) && dataForm.value.finalAction_f_time.value == 0) {
                    dataForm.value.finalAction_f_time.value = UbiTaskCommand.F_TIME_MIN
                }
                stateCounter.value = stateCounter.value + 1
            }
        } else {
            throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}

// 循环次数
internal suspend fun onClickCounterMax(
    transactionProvider: UbiSystemConfirmationsProviderState,
    prompt: UbiPromptProviderState,
    dataForm: MutableState<UbiTaskDataFormLoop>,
    stateCounter: MutableState<Int>,
    context: Context
) {
    // Two-step edit of the loop count. The first sheet offers forever or custom. Forever is stored
    // at once; custom opens a number prompt whose value must pass isValidLoopTaskCounterMax.
    // Dismissing either step leaves the count unchanged without an error.
    try {
        val opts = listOf(
            UbiSystemConfirmationsProviderState.Option(
                label = context.getString(R.string.Scheduler_Loop_CounterMax_Forever),
            ),
            UbiSystemConfirmationsProviderState.Option(
                label = context.getString(R.string.Scheduler_Loop_CounterMax_Custom),
            )
        )
        val result = transactionProvider.open(
            title = dataForm.value.counter_max.label,
            options = opts
        )
        if (result is UbiSystemConfirmationsProviderState.Result.Submit) {
            // The chosen option is compared with opts[0], the forever entry built above. Any other
            // submitted option is treated as custom.
            if (result.option == opts[0]) {
                dataForm.value.counter_max.value = UbiTaskDataFormLoop.CounterMax.forever
                stateCounter.value = stateCounter.value + 1
            } else {
                val defaultMessage =
                    if (dataForm.value.counter_max.value.int == 0) "" else dataForm.value.counter_max.value.int.string
                val promptResult = prompt.open(
                    type = PromptType.Number,
                    initValue = defaultMessage,
                    title = null,
                    placeholder = context.getString(R.string.Input_Placeholder),
                    submitButtonLabel = context.getString(R.string.Confirm),
                    message = context.getString(R.string.Scheduler_Loop_CounterMax)
                )
                if (promptResult is UbiPromptProviderState.Result.Submit) {
                    try {
                        val value = Integer.parseInt(promptResult.result)
                        if (value.isValidLoopTaskCounterMax()) {
                            dataForm.value.counter_max.value =
                                UbiTaskDataFormLoop.CounterMax(value)
                            stateCounter.value = stateCounter.value + 1
                        } else {
                            throw UbiError.InvalidInput
                        }
                    } catch (e: Exception) {
                        // InvalidInput from the validity check is passed on unchanged. A parse
                        // failure, such as an empty or non-numeric answer, becomes the same
                        // InvalidInput, so both cases show one error.
                        if (e is UbiError.InvalidInput) {
                            throw e
                        } else {
                            throw UbiError.InvalidInput
                        }
                    }
                } else {
                    throw UbiError.UserCancelled
                }
            }
        } else {
            throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}


// 操作
internal suspend fun onClickActionLoop(
    options: UbiOptionsProviderState,
    context: Context,
    dataForm: MutableState<UbiTaskDataFormLoop>,
    stateCounter: MutableState<Int>
) {
    // Lets the user pick how each loop iteration runs, from all LoopAction values. Changing the
    // action keeps both stored durations; only the order of the duration rows on the page follows
    // the new action.
    try {
        val resultOptions = UbiTaskDataFormLoop.LoopAction.values().map {
            UbiOptionsProviderPanelOption(raw = it, label = it.label(context))
        }
        val result = options.open(
            title = context.getString(dataForm.value.action.label),
            options = resultOptions
        )
        if (result is UbiOptionsProviderState.Result.Submit) {
            (result.result.raw as? UbiTaskDataFormLoop.LoopAction)?.also {
                dataForm.value.action.value = it
                stateCounter.value = stateCounter.value + 1
            }
        } else {
            throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}

// 开启时间
internal suspend fun onClickToggleOnDuration(
    prompt: UbiPromptProviderState,
    dataForm: MutableState<UbiTaskDataFormLoop>,
    stateCounter: MutableState<Int>,
    context: Context
) {
    // Edits the on duration through a number prompt. A value of 0 appears as an empty field
    // instead of "0".
    try {
        val msg = if (dataForm.value.action_on_duration.value == 0) {
            ""
        } else {
            dataForm.value.action_on_duration.value.string
        }
        val result = prompt.open(
            type = PromptType.Number,
            title = null,
            initValue = msg,
            message = context.getString(R.string.Scheduler_Loop_ToggleOnDuration_Description),
            placeholder = context.getString(R.string.Input_Placeholder),
            submitButtonLabel = context.getString(R.string.Confirm)
        )
        if (result is UbiPromptProviderState.Result.Submit) {
            try {
                val value = Integer.parseInt(result.result)
                // The validator's return value is not used, so it can only reject a value by
                // throwing. That throw, like a parse failure, becomes InvalidInput, and the value
                // is assigned only after the check passes.
                dataForm.value.action_on_duration.validator.invoke(value)
                dataForm.value.action_on_duration.value = value
                stateCounter.value = stateCounter.value + 1
            } catch (e: Exception) {
                throw UbiError.InvalidInput
            }
        } else {
            throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}


// 关闭时间
internal suspend fun onClickToggleOffDuration(
    prompt: UbiPromptProviderState,
    dataForm: MutableState<UbiTaskDataFormLoop>,
    stateCounter: MutableState<Int>,
    context: Context
) {
    // Same flow as onClickToggleOnDuration, but for the off duration, with its own description
    // text and its own validator.
    try {
        val msg = if (dataForm.value.action_off_duration.value == 0) {
            ""
        } else {
            dataForm.value.action_off_duration.value.string
        }
        val result = prompt.open(
            type = PromptType.Number,
            title = null,
            initValue = msg,
            message = context.getString(R.string.Scheduler_Loop_ToggleOffDuration_Description),
            placeholder = context.getString(R.string.Input_Placeholder),
            submitButtonLabel = context.getString(R.string.Confirm)
        )
        if (result is UbiPromptProviderState.Result.Submit) {
            try {
                val value = Integer.parseInt(result.result)
                // Validation runs before the assignment, so a rejected number never reaches
                // action_off_duration and the page is not redrawn.
                dataForm.value.action_off_duration.validator.invoke(value)
                dataForm.value.action_off_duration.value = value
                stateCounter.value = stateCounter.value + 1
            } catch (e: Exception) {
                throw UbiError.InvalidInput
            }
        } else {
            throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}
