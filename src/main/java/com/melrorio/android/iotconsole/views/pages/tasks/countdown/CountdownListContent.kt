/*
 * Fills a lazy list with one row per scheduler, and each row carries a click action that stores
 * its position as the selected index; rows render only while a channel is present, and otherwise
 * each item slot emits nothing.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.countdown

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler

internal class CountdownListContent(
    private val schedulers: List<UbiScheduler>,
    private val channel: UbiChannel?,
    private val selectedItemIndex: MutableState<Int?>
): (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(schedulers.size) { index ->
            if (channel != null) {
                val scheduler = schedulers[index]
                // Keyed on the state and the index, so recomposition reuses the same action for a
                // row instead of building a new one; with three schedulers, tapping the row at
                // index 1 sets the selection to 1.
                val onClickCountdown = remember(
                    selectedItemIndex,
                    index
                ) { SelectItemAction(index, selectedItemIndex) }

                BuildRow(scheduler, onClickCountdown)
            }
        }
    }
}
