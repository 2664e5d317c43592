package com.melrorio.android.iotconsole.views.pages.tasks.schedule

import android.content.Context

/**
 * Handles the reloading of the schedule list.
 */
internal class ReloadEffect(
    private val viewModel: UbiScheduleTasksListViewModel,
    private val context: Context,
) {
    /**
     * Reloads the schedule list using the view model.
     * The passed context is ignored; the captured one is used.
     */
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") key: Context) {
        // Runs in the caller's coroutine rather than launching into a separate scope, so
        // cancelling the caller cancels the reload.
        viewModel.reload(context = context)
    }
}
