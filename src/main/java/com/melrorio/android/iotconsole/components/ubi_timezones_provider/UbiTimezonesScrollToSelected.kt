package com.melrorio.android.iotconsole.components.ubi_timezones_provider

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.melrorio.android.iotconsole.entities.UbiTimezone

/**
 * Sets [animateTrigger] and scrolls the timezone list to the currently
 * selected item, if that item is part of [filteredTimezones].
 */
internal suspend fun scrollToSelected(
    animateTrigger: MutableState<Boolean>,
    selectedTimezone: MutableState<UbiTimezone?>,
    filteredTimezones: SnapshotStateList<UbiTimezone>,
    lazyListState: LazyListState
) {
    // The trigger is set before the lookup, so it flips even when nothing is selected or the
    // selection is filtered out.
    animateTrigger.value = true
    selectedTimezone.value?.let { timezone ->
        val index = filteredTimezones.indexOf(timezone)
        // indexOf gives -1 when the selected timezone is absent from the filtered list, and then
        // the list is not scrolled.
        if (index >= 0) {
            lazyListState.scrollToItem(index)
        }
    }
}
