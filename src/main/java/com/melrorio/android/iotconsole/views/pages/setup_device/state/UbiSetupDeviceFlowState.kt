/*
 * Defines the fixed set of device-setup flow steps, each with a string label, plus a rule for
 * going back and a grouping of the info-entry steps.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.state

sealed class UbiSetupDeviceFlowState(val state: String) {
    data object Init : UbiSetupDeviceFlowState("Init")

    data object GuideEnableBLEMode : UbiSetupDeviceFlowState("GuideEnableBLEMode")
    data object GuideEnableAPMode : UbiSetupDeviceFlowState("GuideEnableAPMode")
    /**
     * This label differs from the object name, adding "_Confirm" after "GuideEnableAPMode".
     */
    data object GuideEnableAPModeConfirm : UbiSetupDeviceFlowState("GuideEnableAPMode_Confirm")
    data object GuideEnableSIMAutoMode : UbiSetupDeviceFlowState("GuideEnableSIMAutoMode")

    data object FillWiFiInfo : UbiSetupDeviceFlowState("FillWiFiInfo")
    data object FillEthInfo : UbiSetupDeviceFlowState("FillEthInfo")
    data object FillAPNInfo : UbiSetupDeviceFlowState("FillAPNInfo")

    data object Deploying : UbiSetupDeviceFlowState("Deploying")
    data object Result : UbiSetupDeviceFlowState("Result")

    data object ChooseNetwork : UbiSetupDeviceFlowState("ChooseNetwork")


    /**
     * False only for Init and Deploying; every other step, Result included, allows going back.
     */
    val canBackTrack: Boolean
        get() {
            if (this == Init || this == Deploying) return false
            return true
        }

    companion object {
        /**
         * Holds the three Fill* steps in APN, Ethernet, WiFi order; ChooseNetwork and the guide
         * steps are not included.
         */
        val fillInfoStates: List<UbiSetupDeviceFlowState> = listOf(
            FillAPNInfo,
            FillEthInfo,
            FillWiFiInfo,
        )
    }
}
