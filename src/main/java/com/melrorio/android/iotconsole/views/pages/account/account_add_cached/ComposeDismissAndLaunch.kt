/*
 * Hides the region sheet right away, then launches a coroutine on the given scope that builds a
 * DetermineServerAction from the context and target server state and runs it.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.UbiServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ComposeDismissAndLaunch(
    private val scope: CoroutineScope,
    private val isPresentedRegionSheet: MutableState<Boolean>,
    private val context: Context,
    private val targetServer: MutableState<UbiServer>
) : () -> Unit {
    override fun invoke() {
        // Set before the launch, so the sheet closes even before the coroutine runs.
        isPresentedRegionSheet.value = false
        scope.launch { DetermineServerAction(context, targetServer)() }
    }
}
