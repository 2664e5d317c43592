/*
 * Forwards a non-null scan result to onClose; a null result is ignored.
 */
package com.melrorio.android.iotconsole.components.ubi_scan

private suspend fun handleScannedCode(
    result: String?,
    onClose: (String?) -> Unit,
) {
    if (result != null) {
        onClose(result)
    }
}
