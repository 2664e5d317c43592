/*
 * Resets the deploying flow's shared state when a Compose disposable effect is disposed. The class
 * serves as the effect's body, and the result it returns clears the procedure message. It also
 * puts the three phase states and the caller's global phase back to Pending.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class DeployingDisposeEffect(
    private val globalPhase: MutableState<UbiSetupDeviceFlowDeploying.GlobalPhase>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Nothing runs when the effect starts; all the work waits until dispose.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
        return object : DisposableEffectResult {
            override fun dispose() {
                UbiSetupDeviceFlowDeploying.procedureMessage.value = ""

                UbiSetupDeviceFlowDeploying.phaseConnect.value = UbiSetupDeviceFlowDeploying.PhaseState.Pending

                UbiSetupDeviceFlowDeploying.phaseRequest.value = UbiSetupDeviceFlowDeploying.PhaseState.Pending

                UbiSetupDeviceFlowDeploying.phaseFinish.value = UbiSetupDeviceFlowDeploying.PhaseState.Pending

                // The global phase comes from the caller rather than from
                // UbiSetupDeviceFlowDeploying, so it is reset through the stored reference.
                globalPhase.value = UbiSetupDeviceFlowDeploying.GlobalPhase.Pending
            }
        }
    }

}
