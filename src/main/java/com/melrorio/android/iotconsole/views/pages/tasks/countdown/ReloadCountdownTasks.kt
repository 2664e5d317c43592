package com.melrorio.android.iotconsole.views.pages.tasks.countdown

import android.content.Context

/**
 * Wraps the view model's reload as a suspend callback taking a Context.
 */
internal class ReloadCountdownTasks(
    private val model: UbiCountdownTasksListViewModel,
    private val context: Context
) : suspend (Context) -> Unit {
    // Reloads with the captured context; the received one is not used.
    override suspend fun invoke(receivedContext: Context) {
        model.reload(context)
    }
}
