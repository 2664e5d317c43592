/*
 * Adapts a no-argument suspend close callback into a coroutine block; the scope argument is
 * ignored.
 */
package com.melrorio.android.iotconsole.components.ubi_nav_bar

import kotlinx.coroutines.CoroutineScope

internal class UbiNavigationBarCloseCoroutine(
    private val closeButtonCallback:suspend () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        closeButtonCallback()
    }
}
