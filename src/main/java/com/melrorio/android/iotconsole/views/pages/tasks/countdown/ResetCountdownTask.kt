/*
 * Clears the row selection, then resets the scheduler at the captured index through onClickReset.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.countdown

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import kotlinx.coroutines.CoroutineScope

internal class ResetCountdownTask(
    private val schedulers: List<UbiScheduler>,
    private val index: Int,
    private val selectedItemIndex: MutableState<Int?>,
    private val context: Context,
    private val model: UbiCountdownTasksListViewModel
): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Cleared first, so the selection is already dropped if the reset call throws.
        selectedItemIndex.value = null
        // Throws IndexOutOfBoundsException when the index lies outside the captured list.
        onClickReset(context, model, schedulers[index])
    }
}
