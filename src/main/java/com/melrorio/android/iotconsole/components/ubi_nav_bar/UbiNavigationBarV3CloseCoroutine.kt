/*
 * Adapts a no-argument suspend close callback into a coroutine block for launch; the scope
 * argument passed in is ignored.
 */
package com.melrorio.android.iotconsole.components.ubi_nav_bar

import kotlinx.coroutines.CoroutineScope

internal class UbiNavigationBarV3CloseCoroutine (
    private val closeButtonCallback: suspend () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        closeButtonCallback()
    }
}
