/*
 * Fills a lazy list with one row per timezone in the filtered snapshot list and ties every row to
 * one shared selection. Each row reads the selected state to mark itself, and its select callback
 * writes back to that state, so changes to either list or selection recompose the rows.
 */
package com.melrorio.android.iotconsole.components.ubi_timezones_provider

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrorio.android.iotconsole.entities.UbiTimezone

internal class TimezoneListBuilder(
    private val filteredTimezones: SnapshotStateList<UbiTimezone>,
    private val selectedTimezone: MutableState<UbiTimezone?>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Selection is matched by equality, so if the list holds two equal timezones, both rows
        // show as selected at once.
        scope.itemsIndexed(
            items = filteredTimezones,
            itemContent = { _, timezone ->
                TimezoneRow(
                    timezone = timezone,
                    isSelected = timezone == selectedTimezone.value,
                    onSelect = {
                        // Clicking the selected timezone again clears the selection
                        val current = selectedTimezone.value
                        selectedTimezone.value = if (current == it) null else it
                    }
                )
            }
        )
    }
}
