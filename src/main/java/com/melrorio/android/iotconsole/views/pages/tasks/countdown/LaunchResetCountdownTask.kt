/*
 * Turns a reset into a plain non-suspending callback that can serve as a click handler; it
 * launches ResetCountdownTask in the given scope.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.countdown

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchResetCountdownTask(
    private val scope: CoroutineScope,
    private val schedulers: List<UbiScheduler>,
    private val index: Int,
    private val selectedItemIndex: MutableState<Int?>,
    private val context: Context,
    private val model: UbiCountdownTasksListViewModel
) : () -> Unit {
    override fun invoke() {
        // Returns right away; the index and scheduler list are fixed at construction, so the reset
        // targets the list as it was then.
        scope.launch(
            block = ResetCountdownTask(
                schedulers,
                index,
                selectedItemIndex,
                context,
                model
            )
        )
    }
}
