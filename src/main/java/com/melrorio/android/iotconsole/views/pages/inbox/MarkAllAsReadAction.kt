/*
 * Closes the additional context action menu, then runs markAllAsRead in a coroutine launched on
 * the given scope.
 */
package com.melrorio.android.iotconsole.views.pages.inbox

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MarkAllAsReadAction(
    private val scope: CoroutineScope,
    private val additionalContextActionMenuExpanded: MutableState<Boolean>,
    private val markAllAsRead: () -> Unit
) : () -> Unit {
    override fun invoke() {
        additionalContextActionMenuExpanded.value = false
        // The launch returns at once, and markAllAsRead runs later within scope.
        scope.launch { markAllAsRead() }
    }
}
