/*
 * Turns a click on one schedule into a callable object: invoking it launches a coroutine that
 * clears the shared selection, then passes the schedule at the captured index to onClickDelete.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.schedule

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteScheduleClickAction(
    private val scope: CoroutineScope,
    private val schedulers: List<UbiScheduler>,
    private val index: Int,
    private val selectedItemIndex: MutableState<Int?>,
    private val context: Context,
    private val viewModel: UbiScheduleTasksListViewModel
) : () -> Unit {

    /**
     * Clears the selection and deletes the schedule at [index].
     */
    override operator fun invoke() {
        scope.launch {
            selectedItemIndex.value = null
            // The index is read inside the coroutine, so the list must still hold that position
            // when it runs; otherwise the lookup throws.
            val scheduler = schedulers[index]
            onClickDelete(context, viewModel, scheduler)
        }
    }
}
