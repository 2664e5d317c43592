/*
 * Adapts onClose into a no-argument function that always closes with a null result.
 */
package com.melrorio.android.iotconsole.components.ubi_scan

internal class CloseWithoutResult(
    private val onClose: (String?) -> Unit,
) : () -> Unit {
    override fun invoke() = onClose(null)
}
