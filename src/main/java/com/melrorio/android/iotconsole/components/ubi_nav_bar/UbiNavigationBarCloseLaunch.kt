/*
 * Turns a suspend close callback into a plain click handler: each invocation launches a new
 * coroutine in the held scope, which runs the callback.
 */
package com.melrorio.android.iotconsole.components.ubi_nav_bar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UbiNavigationBarCloseLaunch(
    private val scope: CoroutineScope,
    private val closeButtonCallback: suspend () -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch(block = UbiNavigationBarCloseCoroutine(closeButtonCallback))
    }
}
