/*
 * Shows a bottom-anchored dialog sheet where the user picks a chart time period and several
 * display toggles, then hands the chosen pair to a callback. The choices live in four top-level
 * mutable states (period, misc, customDate, showTimePicker), so every composable and function here
 * reads and writes the same shared values. The panel first copies its initial period and misc into
 * those states, SegmentPeriod and SegmentMisc edit them through clicks, and goAhead reads them
 * when OK is pressed. A custom period is not submitted as stored; goAhead rebuilds it from
 * customDate, cut to the start of the day in the channel's timezone.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material3.DatePicker
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedTimezone
import com.melrorio.android.iotconsole.extensions.formattedYYYYMMDD
import com.melrorio.android.iotconsole.extensions.startOfDay
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Hosts the options sheet; onSubmit receives the edited period and misc, while closing the sheet
 * is left to the caller through onClickDismiss or its own handling of onSubmit.
 */
@Composable
fun UbiChartViewOptionsProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    channel: UbiChannel,
    initPeriod: Period,
    initMisc: Misc,
    onSubmit: (Period, Misc) -> Unit
) {
    val animateTrigger = remember { mutableStateOf(false) }
    // Taken from the channel once per composition and passed to goAhead, so a custom date is cut
    // to the start of the day in the channel's zone, not the device's.
    val computedTimezone = channel.computedTimezone

    // Runs once each time the panel enters composition and overwrites the shared states with the
    // initial values; customDate and showTimePicker are not reset here, so they keep whatever the
    // last use of the panel left in them.
    LaunchedEffect(Unit) {
        launch {
            period.value = initPeriod
            misc.value = initMisc
            animateTrigger.value = true
        }
    }

    val scope = rememberCoroutineScope()
    // Wraps the dismiss callback in a coroutine on the remembered scope; only the dialog's own
    // dismiss request (back press or outside tap) goes through this wrapper, while the cancel
    // button calls onClickDismiss directly.
    val onClickDismissWithAnim = {
        scope.async {
            onClickDismiss.invoke()
        }
    }

    // Turning off the platform default width lets the content span the full screen width, and
    // outside taps dismiss only when the caller allows it.
    Dialog(
        onDismissRequest = {
            onClickDismissWithAnim.invoke()
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {
        // The cast expects the dialog's window provider to be the parent of this content view and
        // throws ClassCastException if it is not.
        val view = LocalView.current

        // Anchor the dialog window to the bottom of the screen like a sheet
        (view.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)

        val screenHeight = LocalConfiguration.current.screenHeightDp
        // Sheet height is 80% of the screen height in dp, truncated; for example, a 731 dp screen
        // gives 584.8, which becomes 584 dp.
        val sheetHeight = (screenHeight * 0.8).toInt()

        val cornerRadius = 16.dp

        // Only the top corners are rounded because the sheet sits against the bottom edge; Bottom
        // arrangement keeps the children packed at the bottom of the fixed height.
        Column(
            Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colors.background,
                    RoundedCornerShape(topStart = cornerRadius, topEnd = cornerRadius)
                )
                .height(sheetHeight.dp),
            verticalArrangement = Arrangement.Bottom
        ) {
            // The title slot holds the cancel button, and the divider gets its own dismiss
            // handler; both call onClickDismiss without submitting anything.
            UbiRoundDivider(
                UbiRoundDividerMode.WithTitle,
                title = {
                    TextButton(onClick = onClickDismiss) {
                        Text(text = stringResource(id = android.R.string.cancel))
                    }
                },
                onClickDismiss = { onClickDismiss() }
            )

            // Weight 1 makes this column take whatever height the divider leaves, and the vertical
            // scroll keeps the segments and OK button reachable when they are taller than that
            // space.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top
            ) {
                Spacer(modifier = Modifier.height(8.dp))

                SegmentPeriod()

                SegmentMisc(channel = channel)

                // OK submits through goAhead using the shared states as they are at the moment of
                // the click.
                Button(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .height(48.dp),
                    shape = RoundedCornerShape(8.dp),
                    onClick = { goAhead(computedTimezone, onSubmit) },
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                        contentColor = Color.White
                    )
                ) {
                    Text(text = stringResource(id = android.R.string.ok))
                }
            }
        }
    }
}

/**
 * Selected period; shared by the grid, the custom chip and goAhead, and reset from initPeriod
 * whenever the panel opens.
 */
val period = mutableStateOf<Period>(Period.Recently)
/**
 * Selected display toggles; replaced as a whole through copy on each toggle, and reset from
 * initMisc whenever the panel opens.
 */
val misc = mutableStateOf<Misc>(Misc.default)
/**
 * Date behind the custom period; starts as the time this state is first created and afterwards
 * only changes when the date picker is confirmed.
 */
val customDate = mutableStateOf(Date())
/**
 * Whether the date picker dialog is visible; set by tapping the date text and cleared by every
 * picker button or dismissal.
 */
val showTimePicker = mutableStateOf(false)

/**
 * Draws the period choices: a three-column grid of the predefined periods, then a custom chip
 * that, once selected, shows the custom date and opens a date picker for it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SegmentPeriod() {
    val context = LocalContext.current

    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = stringResource(id = R.string.UbiChartView_Options_Period),
                color = MaterialTheme.colors.secondary,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )

            Spacer(modifier = Modifier.weight(1f))
        }

        Spacer(modifier = Modifier.height(16.dp))


        // The grid is fixed at 100 dp high, so items beyond what fits scroll inside the grid
        // rather than growing the sheet.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.height(100.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            items(Period.allCases.size) { index ->
                val item = Period.allCases[index]
                // Selection is found by equality with the shared period, so the highlighted cell
                // follows the state whichever control changed it.
                val isSelected = period.value == item
                // The chip background uses the same colour as the text at 30% alpha; tapping
                // replaces the shared period with this item.
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .background(
                            color = (if (isSelected) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary).copy(
                                alpha = 0.3f
                            ),
                            shape = RoundedCornerShape(2.dp)
                        )
                        .clickable { period.value = item }
                ) {
                    Text(
                        text = item.label(context = context),
                        modifier = Modifier
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (isSelected) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The custom chip counts as selected for any Custom value, whatever date it carries.
            val isCustom = period.value is Period.Custom
            // Created only so its label can be shown; the date passed here is not stored anywhere.
            val thisCustomLabel = Period.Custom(Date())
            // Tapping selects a Custom period carrying the current customDate; that date is not
            // kept in sync with later picks, but goAhead reads customDate again on submit.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .weight(1F)
                    .background(
                        color = (if (isCustom) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary).copy(
                            alpha = 0.3f
                        ),
                        shape = RoundedCornerShape(2.dp)
                    )
                    .clickable { period.value = Period.Custom(customDate.value) }
            ) {
                Text(
                    text = thisCustomLabel.label(context = context),
                    modifier = Modifier
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = if (isCustom) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The date text and picker exist only while a custom period is selected; otherwise an
            // empty row of the same weight holds the layout.
            if (isCustom) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .weight(2F)
                        .fillMaxWidth()
                        .padding(12.dp)
                ) {
                    // Tapping the formatted custom date opens the picker by setting the shared
                    // flag.
                    Text(
                        text = customDate.value.formattedYYYYMMDD,
                        modifier = Modifier
                            .background(
                                MaterialTheme.colors.secondary.copy(alpha = 0.3f),
                                shape = RoundedCornerShape(2.dp)
                            )
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                            .clickable { showTimePicker.value = true }
                    )
                    if (showTimePicker.value) {
                        // Gives seconds, not milliseconds: the custom date's calendar day in the
                        // device zone, taken at midnight as if that midnight were UTC. This
                        // matches how the date picker keys its days, and the value is multiplied
                        // by 1000 below.
                        val initialSelectedDateMillis = LocalDateTime.ofInstant(
                            customDate.value.toInstant(),
                            ZoneId.systemDefault()
                        )
                            .toLocalDate()
                            .atStartOfDay()
                            .toEpochSecond(ZoneOffset.UTC)

                        // Start of tomorrow; days from then on cannot be picked
                        val todayMillis =
                            Calendar.getInstance().run {
                                set(Calendar.HOUR_OF_DAY, 24)
                                set(Calendar.MINUTE, 0)
                                set(Calendar.SECOND, 0)
                                set(Calendar.MILLISECOND, 0)

                                // Calendar's lenient mode rolls hour 24 into midnight at the start
                                // of the next local day; adding the zone offset turns that instant
                                // into UTC midnight of the same calendar date. For example, in a
                                // UTC+2 zone the next local midnight is 22:00 UTC, and adding 2
                                // hours gives 00:00 UTC on tomorrow's date, the key the picker
                                // uses for that day.
                                timeInMillis + timeZone.getOffset(timeInMillis)
                            }
                        // Days whose UTC-midnight key is below the start of tomorrow can be
                        // picked, so today and all earlier days are enabled and later days are
                        // disabled.
                        val datePickerState =
                            rememberDatePickerState(
                                initialSelectedDateMillis = initialSelectedDateMillis * 1000,
                                selectableDates = object : SelectableDates {
                                    override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis < todayMillis
                                }
                            )
                        DatePickerDialog(
                            onDismissRequest = { showTimePicker.value = false },
                            confirmButton = {
                                TextButton(onClick = {
                                    datePickerState.selectedDateMillis?.let {
                                        // The picker returns UTC midnight of the chosen day;
                                        // adding 43200 seconds (12 hours) moves it to noon, and
                                        // that date-time is then read as local noon in the device
                                        // zone. Keeping the stored instant mid-day stops its
                                        // calendar date from flipping when it is read in a zone
                                        // that differs by less than 12 hours. When nothing is
                                        // selected, customDate is left as it was, but the dialog
                                        // still closes.
                                        customDate.value = Date.from(
                                            LocalDateTime.ofEpochSecond(it / 1000 + 43200, 0, ZoneOffset.UTC)
                                                .atZone(ZoneId.systemDefault())
                                                .toInstant()
                                        )
                                    }
                                    showTimePicker.value = false
                                }) {
                                    Text(text = stringResource(id = android.R.string.ok))
                                }
                            },
                            dismissButton = {
                                TextButton(onClick = { showTimePicker.value = false }) {
                                    Text(text = stringResource(id = android.R.string.cancel))
                                }
                            },
                            colors = DatePickerDefaults.colors(
                                containerColor = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor
                            )
                        ) {
                            // With the mode toggle hidden, the date can only be chosen from the
                            // calendar, not typed in.
                            DatePicker(
                                state = datePickerState,
                                modifier = Modifier.background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor),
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
                }
            } else {
                // Empty placeholder with the same weight as the date row, so the custom chip keeps
                // the same width whether or not a custom period is selected.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .weight(2F)
                ) {}
            }
        }
    }
}

/**
 * Draws the display toggles; each chip flips one flag in the shared misc by copying it, and a note
 * explains the summary option while that option is on.
 */
@Composable
fun SegmentMisc(channel: UbiChannel) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = stringResource(id = R.string.UbiChartView_Options_Misc),
                color = MaterialTheme.colors.secondary,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )

            Spacer(modifier = Modifier.weight(1f))
        }

        Spacer(modifier = Modifier.height(16.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Weight 1 splits the row evenly among the visible chips, so there are three equal
            // chips when the rules chip appears and two when it does not.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .weight(1F)
                    .background(
                        color = (if (misc.value.gridsVisible) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary).copy(
                            alpha = 0.3f
                        ),
                        shape = RoundedCornerShape(2.dp)
                    )
                    .clickable { misc.value = misc.value.copy(gridsVisible = !misc.value.gridsVisible) }
            ) {
                Text(
                    text = stringResource(id = R.string.UbiChartView_Options_Misc_GridsVisible),
                    modifier = Modifier
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = if (misc.value.gridsVisible) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .weight(1F)
                    .background(
                        color = (if (misc.value.statisticVisible) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary).copy(
                            alpha = 0.3f
                        ),
                        shape = RoundedCornerShape(2.dp)
                    )
                    .clickable { misc.value = misc.value.copy(statisticVisible = !misc.value.statisticVisible) }
            ) {
                Text(
                    text = stringResource(id = R.string.UbiChartView_Options_Misc_StatisticsVisible),
                    modifier = Modifier
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = if (misc.value.statisticVisible) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // The rules toggle appears only when the channel's shared-access mark equals false;
            // when it is hidden, rulesVisible is not changed and goes to onSubmit with whatever
            // value it already had.
            if (channel.sharedAccessMark == false) {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .weight(1F)
                        .background(
                            color = (if (misc.value.rulesVisible) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary).copy(
                                alpha = 0.3f
                            ),
                            shape = RoundedCornerShape(2.dp)
                        )
                        .clickable { misc.value = misc.value.copy(rulesVisible = !misc.value.rulesVisible) }
                ) {
                    Text(
                        text = stringResource(id = R.string.UbiChartView_Options_Misc_RulesVisible),
                        modifier = Modifier
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (misc.value.rulesVisible) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // This chip has no weight, so it is only as wide as its label, on a row of its own.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .background(
                        color = (if (misc.value.useSummary) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary).copy(
                            alpha = 0.3f
                        ),
                        shape = RoundedCornerShape(2.dp)
                    )
                    .clickable { misc.value = misc.value.copy(useSummary = !misc.value.useSummary) }
            ) {
                Text(
                    text = stringResource(id = R.string.UbiChartView_Options_Misc_UseSummary),
                    modifier = Modifier
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = if (misc.value.useSummary) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // The explanation is shown only while summary is on and appears or disappears as soon as
        // the toggle flips.
        if (misc.value.useSummary) {
            UbiMessagePanel(
                message = stringResource(R.string.UbiChartView_UseSummary_Description)
            )
        }
    }
}

/**
 * Builds the submitted pair from the shared states, so it depends on the panel having copied its
 * initial values into them first; it does not close the sheet itself.
 */
fun goAhead(timezone: UbiTimezone, onSubmit: (Period, Misc) -> Unit) {
    // For a custom period, the Date inside the stored Custom value is ignored and a new one is
    // made from customDate, cut to the start of its day in the channel's timezone.
    if (period.value is Period.Custom) {
        onSubmit(
            Period.Custom(customDate.value.startOfDay(timezone.toTimeZone())),
            misc.value
        )
        return
    }

    // Predefined periods and the misc toggles are passed on exactly as they are held in the shared
    // states.
    onSubmit(
        period.value,
        misc.value
    )
}
