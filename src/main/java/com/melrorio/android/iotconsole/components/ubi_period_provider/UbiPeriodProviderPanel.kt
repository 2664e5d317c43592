/*
 * Shows a bottom-anchored dialog where the user picks a begin date, an end date or both, depending
 * on the chosen mode, and hands the result to onSubmit. The main composable keeps all selection
 * state in remembered MutableState holders and passes those same holders down to the option rows
 * and picker rows, which write back into them. A one-time effect seeds the mode and initial dates
 * after a short delay. A keyed effect then recomputes the selectable bounds of each picker
 * whenever begin, end or mode changes. The pickers convert between the local calendar days held in
 * the Date values and the UTC midnights used by the Material 3 date picker, and submitting builds
 * a period whose missing side is null in the single-date modes.
 */
package com.melrorio.android.iotconsole.components.ubi_period_provider

import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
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
import com.melrorio.android.iotconsole.extensions.distantFuture
import com.melrorio.android.iotconsole.extensions.distantPast
import com.melrorio.android.iotconsole.extensions.formattedYYYYMMDD
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Waits, then raises trigger, picks the starting mode and copies any non-null initial dates into
 * begin and end. Of its state parameters only trigger, mode, begin and end are written here. The
 * caller runs it once from a LaunchedEffect, so until the delay ends the panel shows BeginEnd with
 * both dates set to the moment of first composition.
 */
private suspend fun animateIn(
    trigger: MutableState<Boolean>,
    allowedModes: List<UbiPeriodProviderPanelMode>,
    initBegin: Date?,
    initEnd: Date?,
    minDate: Date?,
    maxDate: Date?,
    mode: MutableState<UbiPeriodProviderPanelMode>,
    begin: MutableState<Date>,
    end: MutableState<Date>,
    lower: MutableState<Date?>,
    upper: MutableState<Date?>,
    beginRange: MutableState<UbiPeriodProviderPanelDateRange?>,
    endRange: MutableState<UbiPeriodProviderPanelDateRange?>
) {
    // delay suspends without blocking the main thread; no state is seeded until the 500 ms pause
    // has passed.
    delay(500)
    trigger.value = true

    // 优先选择可用的选项
    mode.value = allowedModes.first()

    // A null initial date keeps the Date() default from the panel's state, which carries the
    // current time of day rather than midnight.
    if (initBegin != null) begin.value = initBegin
    if (initEnd != null) end.value = initEnd

}

/**
 * Runs onClickDismiss in a new coroutine of the given scope instead of calling it inline; the
 * Deferred returned by async is not kept.
 */
private fun onClickDismissWithAnim(
    coroutineScope: CoroutineScope,
    onClickDismiss: () -> Unit
) {
    coroutineScope.async {
        onClickDismiss()
    }
}

/**
 * Returns local midnight at the start of the date's day in the default time zone; for example,
 * 15:30 on day 20 gives 00:00 on day 20.
 */
private fun getStartOfDayInMillis(date: Date): Long {
    val calendar = Calendar.getInstance()
    calendar.time = date
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

/**
 * Relies on Calendar's default lenient mode, in which an hour of 24 rolls into the next day. The
 * result is the first instant after the date's local day, and the pickers use it as an exclusive
 * upper bound.
 */
private fun getEndOfDayInMillis(date: Date): Long {
    val calendar = Calendar.getInstance()
    calendar.time = date
    calendar.set(Calendar.HOUR_OF_DAY, 24) // 24 for 0:00 of the next day
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

/**
 * The date picker marks each day by its UTC midnight; this maps that day to local midnight of the
 * same calendar date. For example, at UTC+9, 00:00 UTC on day 20 is 09:00 local, and the result is
 * 00:00 local on day 20, which is 15:00 UTC on day 19.
 */
private fun utcDayToLocalStartMillis(utcTimeMillis: Long): Long {
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    utc.timeInMillis = utcTimeMillis
    val local = Calendar.getInstance()
    // clear() drops the time-of-day fields that getInstance filled in from the current moment, so
    // the three-field set yields exactly local midnight.
    local.clear()
    local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
    return local.timeInMillis
}

/**
 * Inverse of the helper above: it reads the local calendar date and returns that date's UTC
 * midnight. At UTC+9, 01:00 local on day 20 is 16:00 UTC on day 19, yet the result is 00:00 UTC on
 * day 20, so the picker highlights day 20.
 */
private fun localDayToUtcStartMillis(date: Date): Long {
    val local = Calendar.getInstance()
    local.time = date
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    utc.clear()
    utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
    return utc.timeInMillis
}

@Composable
fun UbiPeriodProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    onSubmit: (UbiPeriodProviderPanelPeriod) -> Unit,
    allowedModes: List<UbiPeriodProviderPanelMode>,
    title: String,
    initBegin: Date?,
    initEnd: Date?,
    minDate: Date?,
    maxDate: Date?,
) {

    // When true, each flag opens its picker dialog; the picker rows set it on click and clear it
    // on confirm, cancel or outside dismiss.
    val showBeginTimePicker = remember { mutableStateOf(false) }
    val showEndTimePicker = remember { mutableStateOf(false) }

    // Starting values only; after its delay, animateIn overwrites mode and, when initial dates are
    // given, begin and end.
    val mode = remember { mutableStateOf(UbiPeriodProviderPanelMode.BeginEnd) }
    val begin = remember { mutableStateOf(Date()) }
    val end = remember { mutableStateOf(Date()) }

    // Outer bounds that widen minDate and maxDate so the current begin and end always fall inside
    // them; filled by the keyed effect below.
    val lower = remember { mutableStateOf<Date?>(null) }
    val upper = remember { mutableStateOf<Date?>(null) }

    // Per-picker selectable ranges; they stay null until the keyed effect first runs, and a picker
    // opened while its range is null offers no day.
    val beginRange = remember { mutableStateOf<UbiPeriodProviderPanelDateRange?>(null) }
    val endRange = remember { mutableStateOf<UbiPeriodProviderPanelDateRange?>(null) }

    val trigger = remember { mutableStateOf(false) }


    // Keyed on Unit, so the seeding runs once while the panel stays in composition and is
    // cancelled if the panel leaves.
    LaunchedEffect(Unit) {
        launch {
            animateIn(
                trigger,
                allowedModes,
                initBegin,
                initEnd,
                minDate,
                maxDate,
                mode,
                begin,
                end,
                lower,
                upper,
                beginRange,
                endRange
            )
        }
    }

    // Reruns whenever begin, end or mode changes. For example, in BeginEnd with minDate on day 10,
    // maxDate on day 25, begin on day 5 and end on day 20, lower becomes day 5 and upper day 25.
    // Begin may then range from day 5 to day 20, and end from day 5 to day 25.
    LaunchedEffect(begin.value, end.value, mode.value) {

        // EndOnly uses minDate as given; otherwise lower is the earlier of minDate and begin, so a
        // begin already before minDate stays selectable. Without minDate, the distantPast
        // extension of the current date is used.
        lower.value = when {
            mode.value == UbiPeriodProviderPanelMode.EndOnly && minDate != null -> minDate
            minDate != null -> if (minDate > begin.value) begin.value else minDate
            else -> Date().distantPast
        }

        // Mirrors lower: BeginOnly keeps maxDate as given, the other modes take the later of
        // maxDate and end, and without maxDate the distantFuture extension is used.
        upper.value = when {
            mode.value == UbiPeriodProviderPanelMode.BeginOnly && maxDate != null -> maxDate
            maxDate != null -> if (maxDate > end.value) maxDate else end.value
            else -> Date().distantFuture
        }

        // In BeginEnd the begin picker is capped at the current end; in the single-date modes both
        // pickers share the full lower-to-upper span.
        beginRange.value = if (mode.value == UbiPeriodProviderPanelMode.BeginEnd) UbiPeriodProviderPanelDateRange(
            lower.value!!,
            end.value
        ) else UbiPeriodProviderPanelDateRange(
            lower.value!!,
            upper.value!!
        )

        // In BeginEnd the end picker starts at the current begin, so the two ranges keep the
        // pickers from crossing each other.
        endRange.value = if (mode.value == UbiPeriodProviderPanelMode.BeginEnd) UbiPeriodProviderPanelDateRange(
            begin.value,
            upper.value!!
        ) else UbiPeriodProviderPanelDateRange(
            lower.value!!,
            upper.value!!
        )
    }

    val coroutineScope = rememberCoroutineScope()


    // Built once here so that both the back press and the outside tap on the dialog go through
    // onClickDismissWithAnim.
    val onClickDismissWithAnim0: () -> Unit = {
        onClickDismissWithAnim(coroutineScope, onClickDismiss)
    }

    // usePlatformDefaultWidth set to false lets the content span the full screen width;
    // dismissOnClickOutside follows the parameter, while back press always dismisses.
    Dialog(
        onDismissRequest = onClickDismissWithAnim0,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {


        // The dialog content's view sits under a parent that implements DialogWindowProvider,
        // which gives access to the window so its gravity can be set.
        val dialogWindow = (LocalView.current.parent as DialogWindowProvider).window

        // anchor the dialog to the bottom of the screen
        dialogWindow.setGravity(Gravity.BOTTOM)

        // 80 percent of the screen height in dp; a 731 dp screen gives 584.8, which toInt() below
        // truncates to 584 dp.
        val contentHeight = LocalConfiguration.current.screenHeightDp * 0.8

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colors.background, RoundedCornerShape(
                        topStart = 16.dp, topEnd = 16.dp, bottomEnd = 0.dp, bottomStart = 0.dp
                    )
                )
                .height(contentHeight.toInt().dp),
            verticalArrangement = Arrangement.Bottom
        ) {

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top
            ) {

                // An empty title hides the whole title bar, including its tap-to-dismiss area.
                if (title.isNotEmpty()) {
                    titleBar(onClickDismiss, title)
                }

                Spacer(modifier = Modifier.height(8.dp))

                // operation panels
                if (allowedModes.size > 1) {
                    // The mode tabs appear only when there is a choice; with a single allowed
                    // mode, the mode set by animateIn stays fixed.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(UbiAppStyle.styleSheet.melroRioUbiPeriodTextBackgroundColor)
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        allowedModes.forEach { currentMode ->

                            val isCurrent = mode.value == currentMode

                            // Each tab gets weight 0.33f, and Row shares space by relative weight,
                            // so two tabs split the width in halves and three in thirds.
                            Box(
                                modifier = Modifier
                                    .weight(0.33f)
                                    .background(
                                        if (isCurrent) UbiAppStyle.styleSheet.melroRioUbiPeriodTitleSelectedBackgroundColor else UbiAppStyle.styleSheet.melroRioUbiPeriodTextBackgroundColor,
                                        RoundedCornerShape(8.dp)
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(
                                    modifier = Modifier
                                        .clickable {
                                            // Changing mode restarts the keyed effect, which
                                            // recomputes both ranges for the new mode; begin and
                                            // end keep their values.
                                            mode.value = currentMode
                                        }
                                        .padding(6.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Center
                                ) {
                                    Text(
                                        text = stringResource(id = currentMode.label)
                                    )
                                }
                            }

                        }
                    } // row
                }

                // Shows one or both picker rows. All three branches share the same state holders,
                // so switching mode keeps the dates already picked.
                when (mode.value) {
                    UbiPeriodProviderPanelMode.BeginOnly -> optionsForBeginOnly(
                        showBeginTimePicker,
                        begin,
                        beginRange,
                        end,
                    )


                    UbiPeriodProviderPanelMode.EndOnly -> optionsForEndOnly(
                        showEndTimePicker,
                        end,
                        endRange,
                        begin
                    )

                    UbiPeriodProviderPanelMode.BeginEnd -> optionsForBeginEnd(
                        showBeginTimePicker,
                        begin,
                        beginRange,
                        end,
                        showEndTimePicker,
                        endRange,
                    )
                }// when


                // Submit button
                Button(onClick = {
                    goAhead(begin, end, mode.value, onSubmit)
                }, modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .height(48.dp), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(
                    backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                    contentColor = Color.White
                )) {
                    Text(stringResource(id = R.string.PeriodProvider_Btn_Submit))
                }


            } // column


        } // column

    } // dialog

}

/**
 * Wraps a title row in UbiRoundDivider and also passes onClickDismiss to it. A tap anywhere on the
 * row calls onClickDismiss directly, without the coroutine wrapper used by the dialog.
 */
@Composable
private fun titleBar(onClickDismiss: () -> Unit, title: String) {
    UbiRoundDivider(UbiRoundDividerMode.WithTitle, {

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.melroRioPrimaryColor))
                .padding(8.dp)
                .pointerInput(Unit) {
                    detectTapGestures(onTap = { onClickDismiss() })
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Long titles are cut to one line and end with an ellipsis.
            Text(
                text = title,
                color = MaterialTheme.colors.primaryVariant,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

        }

    }, onClickDismiss)

}


/**
 * Stacks the begin row above the end row; each row receives the other date as its effectDate, so
 * confirming one can move the other.
 */
@Composable
private fun optionsForBeginEnd(
    showBeginTimePicker: MutableState<Boolean>,
    begin: MutableState<Date>,
    beginRange: MutableState<UbiPeriodProviderPanelDateRange?>,
    end: MutableState<Date>,
    showEndTimePicker: MutableState<Boolean>,
    endRange: MutableState<UbiPeriodProviderPanelDateRange?>,
) {

    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            myDatePickerBegin(showBeginTimePicker, begin, beginRange, end, R.string.PeriodProvider_DateBegin)
        }

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            myDatePickerEnd(showEndTimePicker, end, endRange, begin, R.string.PeriodProvider_DateEnd)
        }


    }

}

/**
 * Begin row alone; end is still passed, so a begin picked after it pushes end forward even though
 * end is hidden in this mode.
 */
@Composable
private fun optionsForBeginOnly(
    showBeginTimePicker: MutableState<Boolean>,
    begin: MutableState<Date>,
    beginRange: MutableState<UbiPeriodProviderPanelDateRange?>,
    end: MutableState<Date>
) {

    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            myDatePickerBegin(showBeginTimePicker, begin, beginRange, end, R.string.PeriodProvider_DateBegin)
        }

    }

}

/**
 * End row alone; a chosen end earlier than begin pulls begin back with it.
 */
@Composable
private fun optionsForEndOnly(
    showEndTimePicker: MutableState<Boolean>,
    end: MutableState<Date>,
    endRange: MutableState<UbiPeriodProviderPanelDateRange?>,
    begin: MutableState<Date>
) {

    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            myDatePickerEnd(showEndTimePicker, end, endRange, begin, R.string.PeriodProvider_DateEnd)
        }

    }


}


/**
 * Shows a label and the selected date, and tapping the row opens a Material 3 date picker limited
 * to validRange. On confirm, the picked UTC day becomes local midnight in selectedDate, and
 * effectDate is raised to match when the new begin is later, so begin never ends up after end.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun myDatePickerBegin(
    showPicker: MutableState<Boolean>,
    selectedDate: MutableState<Date>,
    validRange: MutableState<UbiPeriodProviderPanelDateRange?>,
    effectDate: MutableState<Date>,
    label: Int
) {

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                showPicker.value = true
            }
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        // The picker state is remembered inside this branch, so it is dropped when the dialog
        // closes, and each opening starts again from the current selectedDate and range.
        if (showPicker.value) {

            // Local 0:00 of tomorrow, used only as the fallback for both bounds while no range is
            // set.
            val today = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 24) // 24 for 0:00 of tomorrow
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis

            // Bounds are widened to whole local days, so any time on the edge days still passes
            // the validator. Without a range, both bounds fall back to the same instant, so no
            // day passes.
            val validRangeMin = validRange.value?.start?.let { getStartOfDayInMillis(it) } ?: today

            // The end bound is 0:00 of the day after the range end, and the range excludes it.
            // For example, a range ending at 15:30 on day 20 gives a maximum of 0:00 on day 21.
            val validRangeMax = validRange.value?.end?.let { getEndOfDayInMillis(it) } ?: today

            // The picker marks days as UTC midnights, so the local selected day is converted first
            // to show it highlighted.
            val datePickerState = rememberDatePickerState(
                initialSelectedDateMillis = localDayToUtcStartMillis(selectedDate.value),
                selectableDates = object : SelectableDates {
                    // Converts the offered UTC day back to local midnight and tests it against the
                    // half-open range; local midnight of the range's last day is below
                    // validRangeMax, so that day stays allowed.
                    override fun isSelectableDate(utcTimeMillis: Long) = utcDayToLocalStartMillis(utcTimeMillis) in validRangeMin until validRangeMax
                }
            )


            // Confirm leaves selectedDate unchanged when no day is selected; otherwise it stores
            // local midnight of the picked day and copies it into effectDate when it is later. For
            // example, moving begin to day 22 while end is on day 20 sets end to day 22 as well.
            DatePickerDialog(
                onDismissRequest = {
                    showPicker.value = false
                },
                confirmButton = {
                    TextButton(onClick = {
                        datePickerState.selectedDateMillis?.let { selectedDate.value = Date(utcDayToLocalStartMillis(it)) }
                        if (selectedDate.value > effectDate.value) effectDate.value = selectedDate.value
                        showPicker.value = false
                    }) {
                        Text(text = stringResource(id = android.R.string.ok))
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showPicker.value = false
                    }) {
                        Text(text = stringResource(id = android.R.string.cancel))
                    }
                },
                colors = DatePickerDefaults.colors(
                    containerColor = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor
                ),
            ) {
                // With the mode toggle hidden, only calendar selection is offered, and disabled
                // days are drawn in a faint muted color.
                DatePicker(
                    state = datePickerState,
                    modifier = Modifier
                        .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor),
                    showModeToggle = false,
                    colors = DatePickerDefaults.colors(
                        containerColor = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                        titleContentColor = UbiAppStyle.styleSheet.melroRioTextColor,
                        headlineContentColor = UbiAppStyle.styleSheet.melroRioTextColor,
                        weekdayContentColor = UbiAppStyle.styleSheet.melroRioTextColor,
                        yearContentColor = UbiAppStyle.styleSheet.melroRioTextColor,
                        dayContentColor = UbiAppStyle.styleSheet.melroRioTextColor,
                        disabledDayContentColor = colorResource(id = R.color.melroRioMutedColor).copy(alpha = 0.2f),
                        disabledSelectedDayContentColor = colorResource(id = R.color.melroRioMutedColor).copy(alpha = 0.2f),
                        disabledSelectedDayContainerColor = colorResource(id = R.color.melroRioMutedColor).copy(alpha = 0.2f),
                        todayContentColor = UbiAppStyle.styleSheet.melroRioTextColor,
                        todayDateBorderColor = UbiAppStyle.styleSheet.melroRioTextColor
                    )
                )
            }
        }

        // label is a string resource id supplied by the option row.
        Text(text = stringResource(id = label))

        Spacer(modifier = Modifier.weight(1f))

        // Shows the stored date through the formattedYYYYMMDD extension, so it reflects a confirm
        // on the next recomposition.
        Text(
            text = selectedDate.value.formattedYYYYMMDD,
            modifier = Modifier
                .background(
                    UbiAppStyle.styleSheet.melroRioUbiPeriodTextBackgroundColor, RoundedCornerShape(8.dp)
                )
                .padding(8.dp)
        )
    }
}

/**
 * Same layout and day conversions as the begin picker, with the opposite adjustment: a confirmed
 * end earlier than effectDate lowers effectDate to it, so begin stays no later than end.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun myDatePickerEnd(
    showPicker: MutableState<Boolean>,
    selectedDate: MutableState<Date>,
    validRange: MutableState<UbiPeriodProviderPanelDateRange?>,
    effectDate: MutableState<Date>,
    label: Int
) {

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                showPicker.value = true
            }
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (showPicker.value) {


            // Tomorrow's local midnight, the fallback for both bounds before the first range is
            // computed.
            val today = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 24) // 24 for 0:00 of tomorrow
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis

            // Widened to the start of the range's first local day, so any time on that day still
            // counts.
            val validRangeMin = validRange.value?.start?.let { getStartOfDayInMillis(it) } ?: today

            // Next local midnight after the range end, which the half-open test below leaves out.
            val validRangeMax = validRange.value?.end?.let { getEndOfDayInMillis(it) } ?: today

            // The selected local date is turned into its UTC midnight so that the picker
            // highlights the same calendar day.
            val datePickerState = rememberDatePickerState(
                initialSelectedDateMillis = localDayToUtcStartMillis(selectedDate.value),
                selectableDates = object : SelectableDates {
                    // Same conversion and half-open test as in the begin picker.
                    override fun isSelectableDate(utcTimeMillis: Long) = utcDayToLocalStartMillis(utcTimeMillis) in validRangeMin until validRangeMax
                }
            )


            // Confirm stores local midnight of the picked day, if any, and lowers effectDate when
            // the new end is earlier. For example, moving end to day 3 while begin is on day 8
            // sets begin to day 3 as well.
            DatePickerDialog(
                onDismissRequest = {
                    showPicker.value = false
                },
                confirmButton = {
                    TextButton(onClick = {
                        datePickerState.selectedDateMillis?.let { selectedDate.value = Date(utcDayToLocalStartMillis(it)) }
                        if (selectedDate.value < effectDate.value) effectDate.value = selectedDate.value
                        showPicker.value = false
                    }) {
                        Text(text = stringResource(id = android.R.string.ok))
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showPicker.value = false
                    }) {
                        Text(text = stringResource(id = android.R.string.cancel))
                    }
                },
                colors = DatePickerDefaults.colors(
                    containerColor = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor
                ),
            ) {
                // Same picker styling as the begin picker: no mode toggle, and disabled days drawn
                // faintly.
                DatePicker(
                    state = datePickerState,
                    modifier = Modifier
                        .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor),
                    showModeToggle = false,
                    colors = DatePickerDefaults.colors(
                        containerColor = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                        titleContentColor = UbiAppStyle.styleSheet.melroRioTextColor,
                        headlineContentColor = UbiAppStyle.styleSheet.melroRioTextColor,
                        weekdayContentColor = UbiAppStyle.styleSheet.melroRioTextColor,
                        yearContentColor = UbiAppStyle.styleSheet.melroRioTextColor,
                        dayContentColor = UbiAppStyle.styleSheet.melroRioTextColor,
                        disabledDayContentColor = colorResource(id = R.color.melroRioMutedColor).copy(alpha = 0.2f),
                        disabledSelectedDayContentColor = colorResource(id = R.color.melroRioMutedColor).copy(alpha = 0.2f),
                        disabledSelectedDayContainerColor = colorResource(id = R.color.melroRioMutedColor).copy(alpha = 0.2f),
                        todayContentColor = UbiAppStyle.styleSheet.melroRioTextColor,
                        todayDateBorderColor = UbiAppStyle.styleSheet.melroRioTextColor
                    )
                )
            }
        }

        Text(text = stringResource(id = label))

        Spacer(modifier = Modifier.weight(1f))

        // Shows the stored end date through the formattedYYYYMMDD extension.
        Text(
            text = selectedDate.value.formattedYYYYMMDD,
            modifier = Modifier
                .background(
                    UbiAppStyle.styleSheet.melroRioUbiPeriodTextBackgroundColor, RoundedCornerShape(8.dp)
                )
                .padding(8.dp)
        )
    }
}


/**
 * Reads begin and end at click time and builds the period for the mode: BeginEnd sends both dates,
 * BeginOnly leaves end null and EndOnly leaves begin null. The when is an exhaustive expression
 * over the enum, so a new mode will not compile here until it is handled.
 */
internal fun goAhead(
    begin: MutableState<Date>, end: MutableState<Date>, mode: UbiPeriodProviderPanelMode,
    onSubmit: (UbiPeriodProviderPanelPeriod) -> Unit
) {
    val period = when (mode) {
        UbiPeriodProviderPanelMode.BeginEnd -> UbiPeriodProviderPanelPeriod(begin.value, end.value)
        UbiPeriodProviderPanelMode.BeginOnly -> UbiPeriodProviderPanelPeriod(begin.value, null)
        UbiPeriodProviderPanelMode.EndOnly -> UbiPeriodProviderPanelPeriod(null, end.value)
    }
    // onSubmit runs synchronously, and nothing here closes the panel, so the caller decides
    // whether to dismiss it.
    onSubmit(period)
}
