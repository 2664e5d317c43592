/*
 * Shows a bottom-anchored dialog where the user picks a chart period and a set of display flags,
 * then passes both to a callback. The selection lives in file-level Compose state (period, misc,
 * customDate, showTimePicker), not inside the composable, so SegmentPeriod, SegmentMisc and
 * goAhead read and write the same values without passing them around. The panel seeds period and
 * misc from its arguments once it enters composition. Each tap in a segment then changes that
 * shared state. The submit button calls goAhead, which reads the state and calls onSubmit. Because
 * the state is global, it outlives the dialog and every panel instance in the process sees the
 * same selection.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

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
import androidx.compose.material.Icon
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
import androidx.compose.ui.res.painterResource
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

// region UbiChartViewOptionsProviderPanel
@Composable
fun UbiChartViewOptionsProviderPanel(
    dismissOnClickOutside: Boolean = true, onClickDismiss:() -> Unit, channel:UbiChannel,
    initPeriod:Period,initMisc:Misc,
    onSubmit:(Period,Misc) -> Unit
){

    val distributionAnimationIsReady = remember{ mutableStateOf(false) }

    // Derived from the channel on each recomposition and read by goAhead at click time, so a
    // custom date is anchored to the channel's zone rather than the device's.
    val timezone = channel.computedTimezone

    // The key never changes, so this runs once each time the panel enters composition. It
    // overwrites the shared period and misc with the caller's values, so a reopened panel starts
    // from what the chart currently uses rather than from the last session. customDate and
    // showTimePicker are not touched here and keep whatever they last held.
    LaunchedEffect(Unit){
        launch {
            // The effect runs after the first composition, so the first frame briefly draws
            // whatever the shared state already held before these values replace it.
            period.value = initPeriod
            misc.value   = initMisc
            distributionAnimationIsReady.value = true
        }
    }

    // This scope is bound to the panel's lifetime, so a coroutine started from it is cancelled
    // when the panel leaves composition.
    val scope = rememberCoroutineScope()
    // Handles system dismiss requests: back press, and outside taps when dismissOnClickOutside is
    // true. It runs onClickDismiss inside a coroutine and discards the returned Deferred, while
    // the divider's own tap calls onClickDismiss directly.
    fun onClickDismissWithAnim(){
        scope.async {
            onClickDismiss()
        }
    }

    // usePlatformDefaultWidth = false removes the platform width cap so the column can span the
    // full screen. With the bottom gravity set inside, this makes the dialog sit like a bottom
    // sheet.
    Dialog(
        onDismissRequest = ::onClickDismissWithAnim,
        properties = DialogProperties(
            dismissOnBackPress      = true,
            dismissOnClickOutside   = dismissOnClickOutside,
            securePolicy            = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {

            // region init screen properties

            // keep the dialog window at the bottom of the screen
            (LocalView.current.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)

            val configuration = LocalConfiguration.current
            // Gives 80% of the screen height in dp, truncated. For example, a 731 dp screen gives
            // 584.8, stored as 584, so the sheet is 584 dp tall.
            val screenHeight = (configuration.screenHeightDp * 0.8).toInt()

            // endregion

            Column(
                verticalArrangement = Arrangement.Bottom,
                modifier= Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colors.background,
                        RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                    )
                    .height(screenHeight.dp)
            ){

                // region dismiss divider
                UbiRoundDivider(
                    mode    = UbiRoundDividerMode.WithTitle,
                    onClickDismiss = { onClickDismiss() },
                    title = {
                        Text(
                            text = stringResource(R.string.UbiChartView_Options_Dismiss),
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            color = MaterialTheme.colors.secondary
                        )
                        Icon(
                            painter = painterResource(R.drawable.ubi_icon_divider_arrow),
                            tint = MaterialTheme.colors.secondary,
                            contentDescription = null
                        )
                    }
                )
                // endregion

                Column(
                    verticalArrangement = Arrangement.Top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                ) {
                    // The enclosing column takes all height left under the divider (weight 1f) and
                    // scrolls. On short screens the options and the submit button are reached by
                    // scrolling rather than being clipped.
                    Spacer(modifier = Modifier.height(8.dp))
                    // region Segment that user can be choose period that show charts
                    SegmentPeriod()
                    // endregion

                    // region Segment that show misc options
                    SegmentMisc(channel)
                    // endregion

                    // region button go ahead
                    Button(
                        onClick = { goAhead(timezone,onSubmit) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                            .height(48.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor= colorResource(id = R.color.melroRioBlueColor),
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            text = stringResource(R.string.UbiChartView_Options_UpdateChart),
                            fontSize = 14.sp
                        )
                    }
                    // endregion
                }
            }
    }
}
// endregion

// region stored state of child components
val period = mutableStateOf<Period>(Period.Recently)
/**
 * This state is created once for the process, so its values survive closing the dialog and are
 * shared by the panel, both segments and goAhead. Period.Recently and Misc.default apply only
 * until a panel first seeds the state.
 */
val misc   = mutableStateOf(Misc.default)
/**
 * Holds the day chosen for a custom period. It starts as the moment this file's state is first
 * initialized. After that, only the picker's confirm button sets it, always to device-local
 * midnight of the picked day.
 */
val customDate = mutableStateOf(Date())
// endregion

// region stored state
val showTimePicker = mutableStateOf(false)
/**
 * Renders the period choices: a grid of Period.allCases, plus a separate custom option that, when
 * active, shows customDate and can open a date picker. Every tap writes straight into the shared
 * period, customDate or showTimePicker state, and reading that state here is what recomposes the
 * segment after each change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SegmentPeriod(){

    // Period.label takes a Context rather than a resource id, so the context is captured once for
    // every label in this segment.
    val context = LocalContext.current

    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.UbiChartView_Options_Period),
                fontSize   = 12.sp,
                fontFamily = FontFamily.Monospace,
                color      = MaterialTheme.colors.secondary
            )

            Spacer(modifier = Modifier.weight(1f))
        }

        Spacer(modifier = Modifier.height(16.dp))

        // A lazy grid inside the parent's verticalScroll needs a bounded height, or Compose fails
        // to measure it with infinite height. Fixed(3) puts three chips per row, so six cases fill
        // two rows. Rows that do not fit in 100 dp scroll inside the grid.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier.height(100.dp)
        ) {
            items(Period.allCases.size) { index ->
                val item = Period.allCases[index]
                // Equality with the shared period decides the highlight. A tap replaces the shared
                // period, and this read makes every chip recompose with the new highlight.
                val itemActive = period.value == item
                // An active chip gets the brand blue and an inactive one the theme's secondary
                // color, both at 30% alpha behind text drawn in the same color at full alpha.
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment     = Alignment.Top,
                    modifier              = Modifier
                        .background(
                            color = (if (itemActive) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary).copy(
                                0.3f
                            ),
                            shape = RoundedCornerShape(2.dp)
                        )
                        .clickable { period.value = item }
                ) {
                    // One line with an ellipsis, so a long label cannot grow a chip beyond its
                    // grid cell.
                    Text(
                        text = item.label(context),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color    = if (itemActive) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // The custom chip has weight 1 and the neighbouring row weight 2. The chip therefore takes
        // one third of the width left after the 16 dp spacing, whether or not the date field is
        // shown.
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment     = Alignment.CenterVertically,
            modifier              = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
        ) {
            // region custom option
            val active = period.value is Period.Custom
            // Built only to get the custom option's label; its date is never submitted.
            val customPeriod = Period.Custom(Date())
            // A tap stores a Custom period holding the current time. goAhead ignores that date and
            // submits customDate instead, so the tap only switches the mode.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment     = Alignment.Top,
                modifier              = Modifier
                    .weight(1f)
                    .background(
                        color = (if (active) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary).copy(
                            0.3f
                        ),
                        shape = RoundedCornerShape(2.dp)
                    )
                    .clickable { period.value = Period.Custom(Date()) }
            ) {
                Text(
                    text = customPeriod.label(context),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color    = if (active) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }

            // The date field and picker exist only while custom mode is active. Switching to a
            // preset hides them, but customDate keeps its value for the next switch back.
            if(active) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier
                        .weight(2f)
                        .fillMaxWidth()
                        .padding(12.dp)
                ) {
                    // Shows the shared customDate, not the date inside the Custom period. A tap
                    // sets the flag that shows the picker dialog below.
                    Text(
                        text = customDate.value.formattedYYYYMMDD,
                        modifier = Modifier
                            .background(
                                color = MaterialTheme.colors.secondary.copy(0.3f),
                                shape = RoundedCornerShape(2.dp)
                            )
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                            .clickable { showTimePicker.value = true }
                    )
                    // The picker state is remembered only inside this branch, so each opening
                    // builds a fresh state from the current customDate and the current day limit.
                    if (showTimePicker.value) {
                        // The picker uses UTC-midnight day values, so customDate is reduced here
                        // to its device-local calendar day and then turned into that day's UTC
                        // midnight. For example, at 01:00 local time in a UTC+9 zone the instant
                        // still falls on the previous day in UTC, but this keeps the local day, so
                        // the picker highlights the day the user sees.
                        val initCustomDateWith = LocalDateTime
                            .ofInstant(customDate.value.toInstant(), ZoneId.systemDefault())
                            .toLocalDate()
                            .atStartOfDay()

                        // On the default lenient calendar, setting HOUR_OF_DAY to 24 rolls over to
                        // 00:00 of the next day. With the smaller fields zeroed, this is the
                        // device-local midnight at which tomorrow starts.
                        val calendar = Calendar.getInstance().apply {
                            set(Calendar.HOUR_OF_DAY, 24)
                            set(Calendar.MINUTE, 0)
                            set(Calendar.SECOND, 0)
                            set(Calendar.MILLISECOND, 0)
                        }
                        // The wall-clock time of this device-zone instant is read as UTC to match
                        // the picker's UTC-midnight day values. That day and later are disabled,
                        // so future days cannot be picked.
                        val todayMillis = LocalDateTime
                            .ofInstant(calendar.toInstant(), ZoneId.systemDefault())
                            .toEpochSecond(ZoneOffset.UTC) * 1000

                        // initialSelectedDateMillis is the UTC midnight of customDate's local day,
                        // the same encoding the picker uses for each day cell, so the right cell
                        // starts selected.
                        val datePickerState = rememberDatePickerState(
                            initialSelectedDateMillis = initCustomDateWith?.toEpochSecond(
                                ZoneOffset.UTC
                            )?.times(1000), // Calculate the epoch milliseconds for the selected date
                            selectableDates = object : SelectableDates {
                                // The comparison is strict. Today's cell is todayMillis minus
                                // 86,400,000 and passes; tomorrow's cell equals todayMillis and
                                // fails.
                                override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis < todayMillis
                            }
                        )

                        // A back press, outside tap or Cancel only hides the dialog and leaves
                        // customDate unchanged.
                        DatePickerDialog(
                            onDismissRequest = { showTimePicker.value = false },
                            confirmButton = {
                                TextButton(
                                    onClick = {
                                        datePickerState.selectedDateMillis?.let {
                                            // This reverses the encoding. The UTC-midnight millis
                                            // become the picked calendar day at 00:00, and that
                                            // wall time is then placed in the device zone, so
                                            // customDate becomes device-local midnight of the
                                            // picked day. With no selection the let block is
                                            // skipped and only the dialog closes.
                                            customDate.value = Date.from(
                                                LocalDateTime.ofEpochSecond(it / 1000, 0, ZoneOffset.UTC)
                                                    .atZone(ZoneId.systemDefault())
                                                    .toInstant()
                                            )
                                        }
                                        showTimePicker.value = false
                                    }
                                ) {
                                    Text(text = stringResource(R.string.ConfirmButton))
                                }
                            },
                            dismissButton = {
                                TextButton(
                                    onClick = { showTimePicker.value = false }
                                ) {
                                    Text(text = stringResource(R.string.CancelButton))
                                }
                            },
                            colors = DatePickerDefaults.colors(
                                containerColor = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor
                            )
                        ) {
                            // showModeToggle = false keeps the picker in calendar mode, so days
                            // are chosen only by tapping cells. Days that cannot be selected are
                            // drawn in the muted color at 20% alpha.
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
                                    disabledDayContentColor = colorResource(id = R.color.melroRioMutedColor).copy(0.2f),
                                    disabledSelectedDayContentColor = colorResource(id = R.color.melroRioMutedColor).copy(0.2f),
                                    disabledSelectedDayContainerColor = colorResource(id = R.color.melroRioMutedColor).copy(0.2f),
                                    todayContentColor = UbiAppStyle.styleSheet.melroRioTextColor,
                                    todayDateBorderColor = UbiAppStyle.styleSheet.melroRioTextColor
                                )
                            )
                        }
                    }
                }
            }else{
                // This empty placeholder has the same weight 2 as the date row, so the custom chip
                // keeps one third of the width when no date is shown.
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.weight(2f)
                ) { }
            }

            // endregion
        }
    }
}
// endregion

// region Segment that show misc options
@Composable
fun SegmentMisc(channel:UbiChannel){

    // Each chip below flips one flag by storing a copy of the shared misc with only that flag
    // inverted, so the other flags are kept and the whole value is replaced in the state.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.UbiChartView_Options_Misc),
                fontSize   = 12.sp,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colors.secondary
            )

            Spacer(modifier = Modifier.weight(1f))
        }

        Spacer(modifier = Modifier.height(16.dp))

        // The flag chips here share the row width equally through weight 1. When the rules chip is
        // left out, the other two each take half.
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment     = Alignment.CenterVertically,
            modifier              = Modifier.fillMaxWidth()
        ) {
            // region grids visible
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment     = Alignment.Top,
                modifier              = Modifier
                    .weight(1f)
                    .background(
                        color = (if (misc.value.gridsVisible) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary).copy(
                            0.3f
                        ),
                        shape = RoundedCornerShape(2.dp)
                    )
                    .clickable { misc.value = misc.value.copy(gridsVisible = !misc.value.gridsVisible) }
            ) {
                Text(
                    text =  stringResource(id =  R.string.UbiChartView_Options_Misc_GridsVisible),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if (misc.value.gridsVisible) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }
            // endregion

            // region statistic visible
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment     = Alignment.Top,
                modifier              = Modifier
                    .weight(1f)
                    .background(
                        color = (if (misc.value.statisticVisible) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary).copy(
                            0.3f
                        ),
                        shape = RoundedCornerShape(2.dp)
                    )
                    .clickable { misc.value = misc.value.copy(statisticVisible = !misc.value.statisticVisible) }
            ) {
                Text(
                    text =  stringResource(id =  R.string.UbiChartView_Options_Misc_StatisticsVisible),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if (misc.value.statisticVisible) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }
            // endregion

            // region rules visible
            if (!channel.sharedAccessMark) {
                // Offered only when channel.sharedAccessMark is false. When hidden, rulesVisible
                // keeps whatever value misc already holds, and goAhead still submits it.
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment     = Alignment.Top,
                    modifier              = Modifier
                        .weight(1f)
                        .background(
                            color = (
                                if (misc.value.rulesVisible)
                                    colorResource(id = R.color.melroRioBlueColor)
                                else MaterialTheme.colors.secondary
                            ).copy(0.3f),
                            shape = RoundedCornerShape(2.dp)
                        )
                        .clickable { misc.value = misc.value.copy(rulesVisible = !misc.value.rulesVisible) }
                ) {
                    Text(
                        text =  stringResource(id =  R.string.UbiChartView_Options_Misc_RulesVisible),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = if (misc.value.rulesVisible) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                    )
                }
            }
            // endregion
        }

        // In this second row the summary chip has no weight, so it is only as wide as its text.
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment     = Alignment.CenterVertically,
            modifier              = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
        ) {
            // region use summary
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment     = Alignment.Top,
                modifier              = Modifier
                    .background(
                        color = (if (misc.value.useSummary) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary).copy(
                            0.3f
                        ),
                        shape = RoundedCornerShape(2.dp)
                    )
                    .clickable { misc.value = misc.value.copy(useSummary = !misc.value.useSummary) }
            ) {
                Text(
                    text =  stringResource(id =  R.string.UbiChartView_Options_Misc_UseSummary),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if (misc.value.useSummary) colorResource(id = R.color.melroRioBlueColor) else MaterialTheme.colors.secondary,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }
            // endregion
        }

        // The explanation appears and disappears with each toggle, because the chip replaces misc
        // and this read recomposes the segment.
        if (misc.value.useSummary) {
            UbiMessagePanel(
                message  = stringResource(R.string.UbiChartView_UseSummary_Description)
            )
        }
    }
}
// endregion

fun goAhead(timezone:UbiTimezone,onSubmit:(Period,Misc) -> Unit){
    // A custom period is rebuilt from customDate passed through startOfDay with the channel's time
    // zone, so the submitted day is anchored to that zone. The date stored inside period.value is
    // not used. Any other period is passed on unchanged, and in both cases the current misc goes
    // out as it is.
    if (period.value is Period.Custom){
        onSubmit(
            Period.Custom(
                customDate.value.startOfDay(timezone.toTimeZone())
            ),
            misc.value
        )
    }else{
        onSubmit(period.value,misc.value)
    }
}
