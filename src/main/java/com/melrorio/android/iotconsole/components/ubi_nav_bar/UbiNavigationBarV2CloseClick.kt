/*
 * Wraps a plain close callback as a click handler that calls it synchronously, without a
 * coroutine.
 */
package com.melrorio.android.iotconsole.components.ubi_nav_bar

internal class UbiNavigationBarV2CloseClick(
    private val closeButtonCallback: () -> Unit
):() -> Unit{
    override fun invoke() {
        closeButtonCallback()
    }
}
