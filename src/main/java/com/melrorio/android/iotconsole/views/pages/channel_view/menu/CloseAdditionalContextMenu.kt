/*
 * Collapses the dropdown by setting the shared expanded flag to false whenever this no-argument
 * function value is invoked.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.menu

import androidx.compose.runtime.MutableState

/**
 * Close UbiChannel Page's Additional ContextAction Menu
 * */
class CloseAdditionalContextMenu(
    private val expandedState: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        expandedState.value = false
    }
}
