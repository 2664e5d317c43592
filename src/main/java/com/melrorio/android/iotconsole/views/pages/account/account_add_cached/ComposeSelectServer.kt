/*
 * Handles a server picked from the region sheet by hiding the sheet and storing the picked server.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.UbiServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ComposeSelectServer(
    private val scope: CoroutineScope,
    private val isPresentedRegionSheet: MutableState<Boolean>,
    private val targetServer: MutableState<UbiServer>
) : (UbiServer) -> Unit {
    override fun invoke(server: UbiServer) {
        // Both state writes happen inside the launched coroutine, not during the call itself.
        scope.launch {
            isPresentedRegionSheet.value = false
            targetServer.value = server
        }
    }
}
