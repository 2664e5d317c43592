/*
 * Builds the screen that edits one scheduler entry of a channel and then saves it. Schedule loads
 * the entry into a UbiTaskDataFormSchedule held in state, and shows a loading placeholder until
 * the load bumps a reload counter. It then lists rows for port, action, duration, start time and
 * repetition. Each row launches a suspend handler that awaits a modal provider's open() result,
 * writes the choice into the form and bumps the counter so the screen recomposes. A user cancel
 * ends the handler silently, and other errors go to the app's dialog dispatcher. The submit button
 * runs goAhead, which serializes the form, saves it off the main thread and navigates back.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context
import androidx.annotation.StringRes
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
import com.melrorio.android.iotconsole.components.ubi_input.UbiLabelValueRow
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
import com.melrorio.android.iotconsole.entities.scheduler.SchedulerWeekday
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import com.melrorio.android.iotconsole.entities.scheduler.Save
import com.melrorio.android.iotconsole.entities.scheduler.label
import com.melrorio.android.iotconsole.extensions.computedTimeLabelOfDeciSeconds
import com.melrorio.android.iotconsole.extensions.hour
import com.melrorio.android.iotconsole.extensions.minute
import com.melrorio.android.iotconsole.extensions.startOfDay
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormSchedule

import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The composable's own state is the form and a few flags. Dialog choices arrive through the
 * provider states, and the form only reaches the network when goAhead runs.
 */
@Composable
fun Schedule(channel: UbiChannel, scheduler: UbiScheduler, onNavigateBack: () -> Unit) {
    // Handlers launched from this scope are tied to this composable and are cancelled when it
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Kept for string lookups inside the suspend handlers, which run outside composition, where
    // stringResource can't be called.
    val context = LocalContext.current

    //////////////////////////////////////////////////////////////////////////////////////////////
    /// Providers
    //////////////////////////////////////////////////////////////////////////////////////////////
    val uOptionsProviderState = remember { UbiOptionsProviderState() }
    // Each provider state is remembered once and shared by two sides: a handler suspends in its
    // open(), and the matching provider composable at the end of Schedule displays the dialog.
    val uSystemConfirmationsProviderState = remember { UbiSystemConfirmationsProviderState() }
    val uMultipleOptionsProviderState = remember { UbiMultipleOptionsProviderState() }
    val uPromptProviderState = remember { UbiPromptProviderState() }

    //////////////////////////////////////////////////////////////////////////////////////////////
    /// Data
    //////////////////////////////////////////////////////////////////////////////////////////////
    val isRepeatOnce = remember { mutableStateOf(false) }                                           /// 是否重複一次
    // Holds a string resource id. It is 0 only until the first loaded composition sets it, and it
    // is read only in the loaded branch.
    val pS_repeatLabelRes = remember { mutableStateOf(0) }                                          /// 重複說明
    // Gates the loaded UI and forces recomposition. It starts at 0 while loading, loadData's
    // coroutine makes it 1, and every handler increments it after changing the form; the
    // composable reads this value, so each change recomposes it.
    val reloadMe = remember { mutableStateOf(0) }                                                   /// 重新載入
    // Starts as the empty form; loadData replaces it and fills it in place.
    val dataForm = remember { mutableStateOf<UbiTaskDataFormSchedule>(UbiTaskDataFormSchedule.empty) }

    /// 時間相關
    val isShowDatePicker = remember { mutableStateOf(false) }                                       /// 是否顯示日期選擇器

    //////////////////////////////////////////////////////////////////////////////////////////////
    /// LaunchedEffect
    //////////////////////////////////////////////////////////////////////////////////////////////
    LaunchedEffect(key1 = Unit) {
        //////////////////////////////////////////////////////////////////////////////////////////
        /// 讀取資料與重新整理
        //////////////////////////////////////////////////////////////////////////////////////////
        coroutineScope.launch {
            // The Unit key runs this once per entry into composition. loadData is a plain
            // function, so the form is filled completely before the counter moves off 0.
            loadData(channel, context, scheduler, dataForm)
            reloadMe.value++
        }
    }

    // The form is read only after the first load; before that, only the placeholder and the
    // providers are composed.
    if (reloadMe.value != 0) {
        // Recomputed on each composition from the repeat list. The schedule counts as one-shot
        // only if the list contains SchedulerWeekday.Once; a list of weekdays without Once shows
        // the weekday row.
        isRepeatOnce.value = dataForm.value.s_repeat.value.contains(SchedulerWeekday.Once)
        pS_repeatLabelRes.value = if (isRepeatOnce.value) R.string.Scheduler_Schedule_Repeat_Once else R.string.Scheduler_Schedule_Repeat_Weekdays

        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The casts in these rows rely on loadData storing a UbiActionCommandPort in s_port
            // and a UbiTaskCommand.Action in action_1. Any other type there would throw during
            // composition.
            UbiSectionBox {
                /// 開關孔位
                UbiLabelValueRow(
                    label = stringResource(dataForm.value.s_port.label),
                    value = (dataForm.value.s_port.value as UbiActionCommandPort).label(context),
                    onClick = { coroutineScope.launch { onClickPort(uOptionsProviderState, context, dataForm, reloadMe) } }
                )
                /// 動作類型
                UbiLabelValueRow(
                    label = stringResource(dataForm.value.action_1.label),
                    value = (dataForm.value.action_1.value as UbiTaskCommand.Action).label(context),
                    description = dataForm.value.action_1.description,
                    onClick = { coroutineScope.launch { onClickAction(uOptionsProviderState, context, dataForm, reloadMe) } }
                )
                /// 動作時長
                if (dataForm.value.requireDuration) {
                    // Shown only when the form requires a duration. onClickAction seeds a zero
                    // duration with F_TIME_MIN for the two duration actions.
                    UbiLabelValueRow(
                        label = stringResource(dataForm.value.f_time.label),
                        value = dataForm.value.f_time.value.computedTimeLabelOfDeciSeconds(context),
                        description = dataForm.value.f_time.description,
                        onClick = { coroutineScope.launch { onClickDuration(uPromptProviderState, dataForm, reloadMe, context) } }
                    )
                }
                /// 開始時間
                UbiDatePicker(isShowDatePicker, dataForm, dataForm.value.action_1_at.label)
                Divider(modifier = Modifier.padding(horizontal = 12.dp))

                /// 重複次數
                UbiLabelValueRow(
                    label = stringResource(dataForm.value.s_repeat.label),
                    value = stringResource(pS_repeatLabelRes.value),
                    bottomBorderVisible = !isRepeatOnce.value,
                    onClick = { coroutineScope.launch { onClickRepeat(context, uSystemConfirmationsProviderState, dataForm, reloadMe) } }
                )
                /// 每週顯示
                if (!isRepeatOnce.value) {
                    // Lists the chosen weekdays. It is hidden for one-shot schedules, so picking
                    // the once option in onClickRepeat also hides this row.
                    UbiLabelValueRow(
                        label = stringResource(pS_repeatLabelRes.value),
                        value = dataForm.value.s_repeat.value.label(context),
                        bottomBorderVisible = false,
                        onClick = { coroutineScope.launch { onClickRepeatByWeekDays(uMultipleOptionsProviderState, context, dataForm, reloadMe) } }
                    )
                }
            }

            Spacer(modifier = Modifier.size(24.dp))

            //////////////////////////////////////////////////////////////////////////////////////
            /// 變動資料按鈕
            //////////////////////////////////////////////////////////////////////////////////////
            Button(
                onClick = { coroutineScope.launch { goAhead(context, channel, scheduler, onNavigateBack, dataForm) } },
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                    contentColor = Color.White
                ),
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
            ) { Text(text = stringResource(R.string.Submit)) }
        }
    } else {
        // Shown while reloadMe is still 0, that is, until loadData has run.
        UbiLoadingPlaceHolderView()
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    /// Modal
    //////////////////////////////////////////////////////////////////////////////////////////////
    UbiSystemConfirmationsProvider(uSystemConfirmationsProviderState)
    // Composed outside the if, so the providers stay in place across both the loading and the
    // loaded branch.
    UbiMultipleOptionsProviderModifier(uMultipleOptionsProviderState)
    UbiOptionsProviderModifier(uOptionsProviderState)
    UbiPromptProvider(uPromptProviderState)
}

/**
 * UI
 */

//////////////////////////////////////////////////////////////////////////////////////////////
/// MARK Modal Date Picker
//////////////////////////////////////////////////////////////////////////////////////////////
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UbiDatePicker(
    isShow: MutableState<Boolean>,
    dataForm: MutableState<UbiTaskDataFormSchedule>,
    @StringRes label: Int
) {
    // Tapping anywhere on the row opens the dialog. DatePickerDialog shows in its own window, so
    // composing it inside the row does not change the row's layout.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { isShow.value = true }
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Reading isShow here makes this composable recompose when the dialog closes. That is also
        // how the time label below picks up a confirmed time, since confirming does not touch
        // reloadMe.
        if (isShow.value) {
            // Requires action_1_at to hold a Date, which loadData guarantees through its
            // start-of-day fallback.
            val initHMMDate = (dataForm.value.action_1_at.value as Date)
            // Remembered inside the if, so the picker state is dropped when the dialog closes.
            // Each opening starts from the currently stored time, in 24-hour mode.
            val timePickerState = rememberTimePickerState(initialHour = initHMMDate.hour, initialMinute = initHMMDate.minute, is24Hour = true)

            // The Material3 date dialog serves only as a frame with OK and Cancel buttons. Its
            // content is a time picker, so no date is chosen here.
            DatePickerDialog(
                onDismissRequest = { isShow.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        /// 以選擇的時分設定開始時間
                        val calendar = Calendar.getInstance().apply {
                            // Only hour and minute are kept; the date part becomes today's start
                            // of day. For example, choosing 07:05 stores today at 07:05, whatever
                            // day was stored before.
                            time = Date().startOfDay
                            set(Calendar.HOUR_OF_DAY, timePickerState.hour)
                            set(Calendar.MINUTE, timePickerState.minute)
                        }
                        dataForm.value.action_1_at.value = calendar.time
                        isShow.value = false
                    }) { Text(text = stringResource(android.R.string.ok)) }
                },
                dismissButton = { TextButton(onClick = { isShow.value = false }) { Text(text = stringResource(android.R.string.cancel)) } },
                colors = DatePickerDefaults.colors(containerColor = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
            ) {
                TimePicker(
                    state = timePickerState,
                    modifier = Modifier
                        .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
                        .padding(16.dp)
                        .wrapContentSize()
                        .align(Alignment.CenterHorizontally),
                )
            }
        }

        Text(text = stringResource(label), color = MaterialTheme.colors.secondary)
        Spacer(modifier = Modifier.weight(1f))
        // Formats the time as zero-padded 24-hour HH:MM; hour 7 and minute 5 give 07:05.
        val timeLabel = (dataForm.value.action_1_at.value as Date).let { "${it.hour.toString().padStart(2, '0')}:${it.minute.toString().padStart(2, '0')}" }
        Text(
            text = timeLabel,
            modifier = Modifier
                .background(color = UbiAppStyle.styleSheet.melroRioRopeColor, shape = RoundedCornerShape(8.dp))
                .padding(5.dp))
    }
}

/**
 * Builds the request body before anything is shown, so a form that fails to serialize reports its
 * error without attempting a save. Any exception goes to showError and skips navigation, and
 * hideLoading runs in finally on every path.
 */
internal suspend fun goAhead(
    context: Context,
    channel: UbiChannel,
    scheduler: UbiScheduler,
    onNavigateBack: () -> Unit,
    dataForm: MutableState<UbiTaskDataFormSchedule>,
) {
    try {
        val data = dataForm.value.asJSONObjectForSchedule(context, channel)
        val dialogEventDispatcher = UbiApp.singleton.dialogEventDispatcher
        dialogEventDispatcher.showLoading()
        // Keeps the loading indicator up for 500 ms before the save starts.
        delay(500)
        // The save runs on Dispatchers.IO. The handler then resumes on the caller's dispatcher for
        // the snack and the navigation.
        withContext(Dispatchers.IO) {
            UbiScheduler.Save(context, channel.channelId, scheduler.s_id, data)
        }

        // The success message depends only on whether the scheduler is new; the save call is the
        // same in both cases.
        when (scheduler.isNewScheduler) {
            true -> dialogEventDispatcher.showSnack(context.getString(R.string.Scheduler_Operation_Create_Success))
            false -> dialogEventDispatcher.showSnack(context.getString(R.string.Scheduler_Operation_Update_Success))
        }

        // Reached only after a successful save, so a failed save leaves the user on this screen.
        onNavigateBack()
    } catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        return
    } finally { UbiApp.singleton.dialogEventDispatcher.hideLoading() }
}

/**
 * Asks for the duration as text, prefilled with the current value. A non-integer, or a value
 * outside F_TIME_MIN..F_TIME_MAX, raises InvalidInput, which is shown through the dispatcher and
 * leaves the form unchanged. A valid number is stored and the counter is bumped.
 */
internal suspend fun onClickDuration(
    uPromptProviderState: UbiPromptProviderState,
    dataForm: MutableState<UbiTaskDataFormSchedule>,
    reloadMe: MutableState<Int>,
    context: Context
) {
    try {
        val result = uPromptProviderState.open(
            type = PromptType.Text,
            title = null,
            message = context.getString(dataForm.value.f_time.description),
            initValue = dataForm.value.f_time.value.toString(),
            placeholder = context.getString(R.string.Input_Placeholder),
            submitButtonLabel = context.getString(R.string.Submit)
        )

        if (result !is UbiPromptProviderState.Result.Submit) throw UbiError.UserCancelled
        val r = result.result
        // Submitting an empty string counts as a cancel, so nothing changes and no error appears.
        if (r == "") throw UbiError.UserCancelled
        // Wraps the parse failure so the user sees an invalid-input error instead of a
        // NumberFormatException; for example, "abc" is reported this way.
        val i = try { r.toInt() } catch (e: Exception) { throw UbiError.InvalidInput }
        if (i !in UbiTaskCommand.F_TIME_MIN..UbiTaskCommand.F_TIME_MAX) throw UbiError.InvalidInput                                   // Duration 需要是 10 - 65535

        dataForm.value.f_time.value = i
        reloadMe.value++
    } catch (e: Exception) {
        // Cancellation, thrown above for both a dismissed prompt and empty input, ends quietly.
        if (e is UbiError.UserCancelled) return

        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        return
    }
}

/**
 * Offers the ports that loadData allowed for this product, with each port as its option's raw
 * value. The chosen raw value is cast back to a port; if it isn't one, the form and the counter
 * are left as they are.
 */
internal suspend fun onClickPort(
    uOptionsProviderState: UbiOptionsProviderState,
    context: Context,
    dataForm: MutableState<UbiTaskDataFormSchedule>,
    reloadMe: MutableState<Int>
) {
    try {
        val options = dataForm.value.portOptions.map { UbiOptionsProviderPanelOption(label = it.label(context), raw = it) }

        val result = uOptionsProviderState.open(context.getString(dataForm.value.s_port.label), options)
        if (result !is UbiOptionsProviderState.Result.Submit) throw UbiError.UserCancelled

        (result.result.raw as? UbiActionCommandPort)?.let {
            dataForm.value.s_port.value = it
            reloadMe.value++
        }
    } catch (e: Exception) {
        if (e is UbiError.UserCancelled) return
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        return
    }
}

/**
 * Preselects the options whose weekday is already in the repeat list, then replaces the whole list
 * with the submitted choice, keeping only SchedulerWeekday values. For example, a list of Monday
 * and Friday opens with those two ticked.
 */
internal suspend fun onClickRepeatByWeekDays(
    uMultipleOptionsProviderState: UbiMultipleOptionsProviderState,
    context: Context,
    dataForm: MutableState<UbiTaskDataFormSchedule>,
    reloadMe: MutableState<Int>
) {
    try {
        val options = SchedulerWeekday.weekdays.map { UbiMultipleOptionsProviderPanelOption(it.label(context), it) }
        val selected = options.filter {
            val value = it.raw as? SchedulerWeekday
            value != null && dataForm.value.s_repeat.value.contains(value)
        }

        val result = uMultipleOptionsProviderState.open(context.getString(dataForm.value.s_repeat.label), options, selected)
        if (result !is UbiMultipleOptionsProviderState.Result.Submit) throw UbiError.UserCancelled

        // An empty submission stores an empty list. Since Once is then absent, the composable
        // still shows the weekday row.
        dataForm.value.s_repeat.value = result.result.mapNotNull { it.raw as? SchedulerWeekday }
        reloadMe.value++
    } catch (e: Exception) {
        if (e is UbiError.UserCancelled) return
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        return
    }
}

/**
 * Switches between one-shot and weekly repetition. Choosing weekly stores the same full weekday
 * list that onClickRepeatByWeekDays offers, which that handler can then narrow.
 */
internal suspend fun onClickRepeat(
    context: Context,
    uSystemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    dataForm: MutableState<UbiTaskDataFormSchedule>,
    reloadMe: MutableState<Int>
) {
    try {
        val repeatOnce = context.getString(R.string.Scheduler_Schedule_Repeat_Once)
        val repeatWeekdays = context.getString(R.string.Scheduler_Schedule_Repeat_Weekdays)
        val option1 = UbiSystemConfirmationsProviderState.Option(label = repeatOnce)
        val option2 = UbiSystemConfirmationsProviderState.Option(label = repeatWeekdays)

        // This provider takes the title as a resource id, while the other providers get a resolved
        // string.
        val result = uSystemConfirmationsProviderState.open(dataForm.value.s_repeat.label, listOf(option1, option2))
        if (result !is UbiSystemConfirmationsProviderState.Result.Submit) throw UbiError.UserCancelled

        // The result is matched against the two option objects built above. A result equal to
        // neither leaves the list as it was, but the counter is still bumped.
        when (result.option) {
            option1 -> dataForm.value.s_repeat.value = SchedulerWeekday.onces
            option2 -> dataForm.value.s_repeat.value = SchedulerWeekday.weekdays
        }

        reloadMe.value++
    } catch (e: Exception) {
        if (e is UbiError.UserCancelled) return
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        return
    }
}

/**
 * Offers the actions allowed for this product and stores the chosen one; a raw value that isn't an
 * action changes nothing.
 */
internal suspend fun onClickAction(
    uOptionsProviderState: UbiOptionsProviderState,
    context: Context,
    dataForm: MutableState<UbiTaskDataFormSchedule>,
    reloadMe: MutableState<Int>
) {
    try {
        val options = dataForm.value.actionOptions.map { UbiOptionsProviderPanelOption(label = it.label(context), raw = it) }

        val result = uOptionsProviderState.open(context.getString(dataForm.value.action_1.label), options)
        if (result !is UbiOptionsProviderState.Result.Submit) throw UbiError.UserCancelled

        (result.result.raw as? UbiTaskCommand.Action)?.let {
            dataForm.value.action_1.value = it

            /// 必須要有時長
            if (it == UbiTaskCommand.Action.ToggleOn_Duration || it == UbiTaskCommand.Action.ToggleOff_Duration) {
                // For the two duration actions, a zero duration is raised to F_TIME_MIN, so the
                // duration row starts inside the range that onClickDuration enforces. A non-zero
                // duration is kept, even if it was set for another action.
                if (dataForm.value.f_time.value == 0) dataForm.value.f_time.value = UbiTaskCommand.F_TIME_MIN
            }

            reloadMe.value++
        }
    } catch (e: Exception) {
        if (e is UbiError.UserCancelled) return
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        return
    }
}

/**
 * 顯示腳本內容
 */
internal fun loadData(
    channel: UbiChannel,
    context: Context,
    scheduler: UbiScheduler,
    dataForm: MutableState<UbiTaskDataFormSchedule>
) {
    // Starts from the empty form, then fills both option lists from the product id read from the
    // channel's QR code. Both lists are filled before the port and action lookups, which search
    // them. A saved port that is not among the options falls back to UbiActionCommandPort.empty.
    dataForm.value = UbiTaskDataFormSchedule.empty

    //////////////////////////////////////////////////////////////////////////////////////////////
    /// 可選選項，開關孔位
    //////////////////////////////////////////////////////////////////////////////////////////////
    dataForm.value.portOptions = UbiActionCommandPort.AllOf(channel.qrcode.productId(context))
    //////////////////////////////////////////////////////////////////////////////////////////////
    /// 可選選項，動作類型
    //////////////////////////////////////////////////////////////////////////////////////////////
    dataForm.value.actionOptions = UbiTaskCommand.Action.allOf(channel.qrcode.productId(context))

    //////////////////////////////////////////////////////////////////////////////////////////////
    /// 確定現在哪個孔位
    //////////////////////////////////////////////////////////////////////////////////////////////
    dataForm.value.s_port.value = try { dataForm.value.portOptions.first { scheduler.s_port == it } } catch (_: Exception) { UbiActionCommandPort.empty }
    // The action falls back in three steps: the saved action if the product offers it, else the
    // first offered action, else Action.Empty when the list is empty. For example, a saved action
    // missing from a three-item list gives that list's first item.
    dataForm.value.action_1.value = try { dataForm.value.actionOptions.first { it == scheduler.action_1.action } } catch (_: Exception) { try { dataForm.value.actionOptions.first() } catch (_: Exception) { UbiTaskCommand.Action.Empty } }
    // The duration is copied unchecked, so a saved 0 stays 0 until a duration action is picked.
    dataForm.value.f_time.value = scheduler.action_1.f_time

    // A start time that can't be read as a time of day becomes today's start of day, which keeps
    // the Date casts in the composables valid.
    dataForm.value.action_1_at.value = scheduler.action_1_at.asHHMMDate ?: Date().startOfDay

    // The repeat list is taken as saved; whether it contains Once decides which mode the
    // composable shows.
    dataForm.value.s_repeat.value = scheduler.s_repeat
}
