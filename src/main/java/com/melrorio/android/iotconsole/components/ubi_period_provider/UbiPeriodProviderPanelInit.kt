/*
 * Seeds the period panel's shared states from the caller's inputs. It starts the animation, takes
 * the first allowed mode, and copies the initial begin and end. It then derives the lower and
 * upper bounds, and from those the selectable ranges of both pickers. Order matters: the bounds
 * read the already updated mode, begin and end, and the ranges read the freshly stored bounds. A
 * null initial date leaves its state untouched, while a null min or max date falls back to the
 * distant past or future.
 */
package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.extensions.distantFuture
import com.melrorio.android.iotconsole.extensions.distantPast
import java.util.Date

fun ubiPeriodProviderPanelInit(
    animateTrigger: MutableState<Boolean>,
    allowedModes: List<UbiPeriodProviderPanelMode>,
    initBegin: Date?,
    initEnd: Date?,
    minDate: Date?,
    maxDate: Date?,
    modeState: MutableState<UbiPeriodProviderPanelMode>,
    beginState: MutableState<Date>,
    endState: MutableState<Date>,
    dateLowerBoundState: MutableState<Date?>,
    dateUpperBoundState: MutableState<Date?>,
    dateBeginRangeState: MutableState<UbiPeriodProviderPanelDateRange>,
    dateEndRangeState: MutableState<UbiPeriodProviderPanelDateRange>
) {
    // Start the animation.
    animateTrigger.value = true

    // Initialize mode.
    try {
        allowedModes.first()
    } catch (e: Exception) {
        // An empty mode list makes first() throw, and the catch turns that into null so the
        // current mode is kept.
        null
    }?.also {
        modeState.value = it
    }

    // Initialize begin.
    initBegin?.also {
        beginState.value = it
    }

    // Initialize end.
    initEnd?.also {
        endState.value = it
    }

    // Initialize bounds.
    val lowerBoundInit: Date? =
        if (modeState.value == UbiPeriodProviderPanelMode.EndOnly && null != minDate) {
            // In EndOnly mode a given minDate is used as is, without widening it to cover begin.
            minDate
        } else {
            if (null == minDate) {
                Date().distantPast
            } else {
                // Widens the lower bound down to begin when begin precedes minDate, e.g. min 10
                // with begin 5 gives 5.
                if (minDate > beginState.value) {
                    beginState.value
                } else {
                    minDate
                }
            }
        }
    dateLowerBoundState.value = lowerBoundInit

    val upperBoundInit: Date? =
        if (modeState.value == UbiPeriodProviderPanelMode.BeginOnly && null != maxDate) {
            maxDate
        } else {
            if (null == maxDate) {
                Date().distantFuture
            } else {
                // Widens the upper bound up to end unless maxDate is strictly later, e.g. max 10
                // with end 12 gives 12.
                if (maxDate > endState.value) {
                    maxDate
                } else {
                    endState.value
                }
            }
        }
    dateUpperBoundState.value = upperBoundInit

    // Initialize the selectable range of the begin picker.
    val range1: UbiPeriodProviderPanelDateRange =
        if (modeState.value == UbiPeriodProviderPanelMode.BeginEnd) {
            // In BeginEnd mode the begin picker is capped at the current end and the end picker
            // starts at begin, so the two pickers cannot cross.
            UbiPeriodProviderPanelDateRange(dateLowerBoundState.value!!, endState.value)
        } else {
            UbiPeriodProviderPanelDateRange(dateLowerBoundState.value!!, dateUpperBoundState.value!!)
        }
    dateBeginRangeState.value = range1

    // Initialize the selectable range of the end picker.
    val range2: UbiPeriodProviderPanelDateRange =
        if (modeState.value == UbiPeriodProviderPanelMode.BeginEnd) {
            UbiPeriodProviderPanelDateRange(beginState.value, dateUpperBoundState.value!!)
        } else {
            UbiPeriodProviderPanelDateRange(dateLowerBoundState.value!!, dateUpperBoundState.value!!)
        }
    dateEndRangeState.value = range2
}
