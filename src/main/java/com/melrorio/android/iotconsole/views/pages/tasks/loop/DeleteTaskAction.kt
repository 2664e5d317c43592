/*
 * Acts as a no-argument click callback that launches a coroutine in the given scope, which clears
 * the selection and then passes the scheduler at the captured index to onClickDelete.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.loop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteTaskAction(
    private val scope: CoroutineScope,
    private val schedulers: List<UbiScheduler>,
    private val index: Int,
    private val selectedItemIndex: MutableState<Int?>,
    private val context: Context,
    private val model: UbiLoopTasksListViewModel
) : () -> Unit {

    override fun invoke() {
        // Returns at once; the deletion runs later inside scope.
        scope.launch {
            deleteTask()
        }
    }

    private suspend fun deleteTask() {
        // Clear the selection before deleting the scheduler at this index
        selectedItemIndex.value = null
        // Throws IndexOutOfBoundsException if index lies outside schedulers, after the selection
        // has already been cleared.
        val scheduler: UbiScheduler = schedulers[index]
        onClickDelete(context, model, scheduler)
    }

}
