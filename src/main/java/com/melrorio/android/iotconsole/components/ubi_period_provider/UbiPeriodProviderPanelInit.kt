package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.extensions.getDistantFuture
import com.melrorio.android.iotconsole.extensions.getDistantPast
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
        // first() throws on an empty list. The catch turns that into null, so modeState keeps its
        // current value.
        allowedModes.first()
    } catch (e: Exception) {
        null
    }?.also {
        setMode(modeState, it)
    }

    // Initialize begin.
    initBegin?.also {
        setBegin(beginState, it)
    }

    // Initialize end.
    initEnd?.also {
        setEnd(endState, it)
    }

    // Initialize bounds.
    val lowerBoundInit: Date? =
        if (getMode(modeState) == UbiPeriodProviderPanelMode.EndOnly && null != minDate) {
            // EndOnly keeps minDate as given, even when begin falls before it.
            minDate
        } else {
            if (null == minDate) {
                getDistantPast(Date())
            } else {
                // Bounds read begin and end, so those must be set above first. The bound widens to
                // include begin: minDate at day 10 and begin at day 5 gives day 5.
                if (minDate > getBegin(beginState)) {
                    getBegin(beginState)
                } else {
                    minDate
                }
            }
        }
    setDateLowerBound(dateLowerBoundState, lowerBoundInit)

    val upperBoundInit: Date? =
        if (getMode(modeState) == UbiPeriodProviderPanelMode.BeginOnly && null != maxDate) {
            maxDate
        } else {
            if (null == maxDate) {
                getDistantFuture(Date())
            } else {
                // Keep the later of maxDate and end so the initial end stays selectable: maxDate
                // at day 20 and end at day 25 gives day 25.
                if (maxDate > getEnd(endState)) {
                    maxDate
                } else {
                    getEnd(endState)
                }
            }
        }
    setDateUpperBound(dateUpperBoundState, upperBoundInit)

    // Initialize the selectable range of the begin picker.
    val range1: UbiPeriodProviderPanelDateRange =
        if (getMode(modeState) == UbiPeriodProviderPanelMode.BeginEnd) {
            // In BeginEnd, begin may not pass the current end.
            UbiPeriodProviderPanelDateRange(getDateLowerBound(dateLowerBoundState)!!, getEnd(endState))
        } else {
            UbiPeriodProviderPanelDateRange(getDateLowerBound(dateLowerBoundState)!!, getDateUpperBound(dateUpperBoundState)!!)
        }
    setDateBeginRange(dateBeginRangeState, range1)

    // Initialize the selectable range of the end picker.
    val range2: UbiPeriodProviderPanelDateRange =
        if (getMode(modeState) == UbiPeriodProviderPanelMode.BeginEnd) {
            // In BeginEnd, end may not precede the current begin.
            UbiPeriodProviderPanelDateRange(getBegin(beginState), getDateUpperBound(dateUpperBoundState)!!)
        } else {
            UbiPeriodProviderPanelDateRange(getDateLowerBound(dateLowerBoundState)!!, getDateUpperBound(dateUpperBoundState)!!)
        }
    setDateEndRange(dateEndRangeState, range2)
}
