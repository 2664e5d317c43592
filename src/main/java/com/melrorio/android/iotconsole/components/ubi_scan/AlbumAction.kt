/*
 * Adapts the album callback into a no-argument function that launches it in animateScope.
 */
package com.melrorio.android.iotconsole.components.ubi_scan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AlbumAction(
    private val animateScope: CoroutineScope,
    private val onClickAlbum: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // If animateScope is already cancelled, the callback never runs.
        animateScope.launch { onClickAlbum.invoke() }
    }
}
