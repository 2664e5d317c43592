package com.melrorio.android.iotconsole.views.pages.tasks.loop

import android.content.Context

/**
 * Every reload uses the one context stored here, however often it is invoked.
 */
internal class ReloadEffect(
    private val viewModel: UbiLoopTasksListViewModel,
    private val context: Context
) {

    // Reloads with the context captured at construction; the passed one is ignored.
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") current: Context) {
        viewModel.reload(context)
    }
}
