/*
 * Fills a lazy list with one row per scheduler, and a row has content only while a channel is
 * present. Each row's click launches onClickUpdate for that scheduler in the given scope, and a
 * second handler writes the row's index into the shared selection state.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.schedule

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the list items block for the LazyColumn.
 */
internal class ItemsBlock(
    private val schedulers: List<UbiScheduler>,
    private val channel: UbiChannel?,
    private val selectedItemIndex: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val onNavigate: (String) -> Unit,
    private val context: Context,
) {
    /**
     * Executes the logic to build the list items.
     *
     * @param lazyColumn The LazyListScope to build items in.
     */
    operator fun invoke(lazyColumn: LazyListScope) {
        // An empty list emits no slots, and a null channel leaves each slot empty.
        lazyColumn.items(count = schedulers.size) { index ->
            channel?.also {
                val item = schedulers[index]
                val click: () -> Unit = {
                    scope.launch {
                        // The click returns at once, and a cancelled scope stops this call.
                        onClickUpdate(
                            onNavigate = onNavigate,
                            context = context,
                            channel = channel,
                            item = schedulers[index],
                        )
                    }
                }
                // Keyed on the state and index, so the lambda is kept across recompositions.
                val lambda: () -> Unit = remember(selectedItemIndex, index) {
                    {
                        // Tapping the third row sets the selection to 2.
                        selectedItemIndex.value = index
                    }
                }
                BuildRow(
                    item,
                    click,
                    lambda,
                )
            }
        }
    }
}
