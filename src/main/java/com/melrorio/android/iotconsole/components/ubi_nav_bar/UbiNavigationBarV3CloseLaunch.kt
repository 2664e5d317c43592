/*
 * Turns a suspend close callback into a plain click handler: each invocation launches a fresh
 * coroutine in the held scope that runs the callback.
 */
package com.melrorio.android.iotconsole.components.ubi_nav_bar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UbiNavigationBarV3CloseLaunch (
    private val scope:CoroutineScope,
    private val closeButtonCallback: suspend () -> Unit
) : ()-> Unit {
    override fun invoke() {
        scope.launch(block = UbiNavigationBarV3CloseCoroutine(closeButtonCallback))
    }
}
