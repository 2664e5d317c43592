/*
 * Starts the deploying procedure in a coroutine on a scope the caller supplies, passing the stored
 * context and global phase state to UbiSetupDeviceFlowDeploying.start.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DeployingLaunchCoroutine(
    private val context: Context,
    private val globalPhase: MutableState<UbiSetupDeviceFlowDeploying.GlobalPhase>,
) {
    fun launchIn(coroutineScope: CoroutineScope) {
        // launch returns at once, so launchIn does not wait, and the job is cancelled along with
        // the scope.
        coroutineScope.launch {
            UbiSetupDeviceFlowDeploying.start(
                context = context,
                phase = globalPhase,
            )
        }
    }
}
