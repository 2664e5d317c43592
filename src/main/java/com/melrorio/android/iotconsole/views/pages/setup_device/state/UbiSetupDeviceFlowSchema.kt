/*
 * Defines the fixed, ordered sequences of setup states for each way of connecting a device, and
 * answers navigation questions over them. Every schema is a lazily built immutable list that
 * starts with the shared pending prefix and appends a method-specific tail. Callers begin at
 * firstState, move forward with nextState and back with prevState, and may test membership with
 * hasState. A state outside the queue raises InvalidSetupDeviceFlowState, and stepping past either
 * end raises NoSetupDeviceFlowStateToTransit.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.state

import com.melrorio.android.iotconsole.services.error.UbiError

/**
 * The constructor is private, so the companion's predefined schemas are the only instances, and
 * none of their queues is ever changed after construction.
 */
class UbiSetupDeviceFlowSchema private constructor(
    private val queue: List<UbiSetupDeviceFlowState>,
) {

    companion object {
        /**
         * Every other schema concatenates pending.queue, so reading any of them first initialises
         * pending, and editing this prefix changes the start of every flow.
         */
        val pending: UbiSetupDeviceFlowSchema by lazy {
            val initStates = listOf(
                UbiSetupDeviceFlowState.Init,
                UbiSetupDeviceFlowState.ChooseNetwork,
            )
            UbiSetupDeviceFlowSchema(initStates)
        }

        val wiFi_By_BLE: UbiSetupDeviceFlowSchema by lazy {
            val schema = listOf(
                UbiSetupDeviceFlowState.FillWiFiInfo,
                UbiSetupDeviceFlowState.GuideEnableBLEMode,
                UbiSetupDeviceFlowState.Deploying,
                UbiSetupDeviceFlowState.Result
            )
            // For example, the resulting queue is Init, ChooseNetwork, FillWiFiInfo,
            // GuideEnableBLEMode, Deploying, Result: six entries at indexes 0 to 5.
            UbiSetupDeviceFlowSchema(queue = (pending.queue + schema))
        }

        val wiFi_By_AP: UbiSetupDeviceFlowSchema by lazy {
            // The AP variants differ from the BLE ones by adding GuideEnableAPModeConfirm after
            // the guide step, so their queues are one entry longer.
            val schema = listOf(
                UbiSetupDeviceFlowState.FillWiFiInfo,
                UbiSetupDeviceFlowState.GuideEnableAPMode,
                UbiSetupDeviceFlowState.GuideEnableAPModeConfirm,
                UbiSetupDeviceFlowState.Deploying,
                UbiSetupDeviceFlowState.Result
            )
            UbiSetupDeviceFlowSchema(queue = (pending.queue + schema))
        }

        val sIMCard_Custom_By_BLE: UbiSetupDeviceFlowSchema by lazy {
            val schema = listOf(
                UbiSetupDeviceFlowState.FillAPNInfo,
                UbiSetupDeviceFlowState.GuideEnableBLEMode,
                UbiSetupDeviceFlowState.Deploying,
                UbiSetupDeviceFlowState.Result
            )
            UbiSetupDeviceFlowSchema(queue = (pending.queue + schema))
        }

        val sIMCard_Custom_By_AP: UbiSetupDeviceFlowSchema by lazy {
            val schema = listOf(
                UbiSetupDeviceFlowState.FillAPNInfo,
                UbiSetupDeviceFlowState.GuideEnableAPMode,
                UbiSetupDeviceFlowState.GuideEnableAPModeConfirm,
                UbiSetupDeviceFlowState.Deploying,
                UbiSetupDeviceFlowState.Result
            )
            UbiSetupDeviceFlowSchema(queue = (pending.queue + schema))
        }

        val sIMCard_Auto: UbiSetupDeviceFlowSchema by lazy {
            val schema = listOf(
                UbiSetupDeviceFlowState.GuideEnableSIMAutoMode,
                UbiSetupDeviceFlowState.Deploying,
                UbiSetupDeviceFlowState.Result
            )
            UbiSetupDeviceFlowSchema(queue = (pending.queue + schema))
        }

        /**
         * A product that does not talk to the phone: nothing is sent, the deploying step only waits
         * for the device's first contact with the server.
         */
        val noCommunication: UbiSetupDeviceFlowSchema by lazy {
            val schema = listOf(
                UbiSetupDeviceFlowState.Deploying,
                UbiSetupDeviceFlowState.Result
            )
            UbiSetupDeviceFlowSchema(queue = (pending.queue + schema))
        }

        val eth_By_BLE: UbiSetupDeviceFlowSchema by lazy {
            val schema = listOf(
                UbiSetupDeviceFlowState.FillEthInfo,
                UbiSetupDeviceFlowState.GuideEnableBLEMode,
                UbiSetupDeviceFlowState.Deploying,
                UbiSetupDeviceFlowState.Result
            )
            UbiSetupDeviceFlowSchema(queue = (pending.queue + schema))
        }

        val eth_By_AP: UbiSetupDeviceFlowSchema by lazy {
            val schema = listOf(
                UbiSetupDeviceFlowState.FillEthInfo,
                UbiSetupDeviceFlowState.GuideEnableAPMode,
                UbiSetupDeviceFlowState.GuideEnableAPModeConfirm,
                UbiSetupDeviceFlowState.Deploying,
                UbiSetupDeviceFlowState.Result
            )
            UbiSetupDeviceFlowSchema(queue = (pending.queue + schema))
        }
    }

    /**
     * first() would throw on an empty queue, but every schema here begins with pending's Init, so
     * this always yields Init.
     */
    val firstState: UbiSetupDeviceFlowState get() = queue.first()

    fun hasState(state: UbiSetupDeviceFlowState) = this.queue.contains(state)

    fun nextState(current: UbiSetupDeviceFlowState): UbiSetupDeviceFlowState {
        // indexOf finds the first match, which is unambiguous because no state appears twice
        // within any queue defined here.
        queue.indexOf(current).let { index ->
            if (index == -1) throw UbiError.InvalidSetupDeviceFlowState
            else {
                // For example, from Result at index 5 of a six-entry queue, 6 >= 6, so the call
                // throws instead of reading past the end.
                if (index + 1 >= queue.size) throw UbiError.NoSetupDeviceFlowStateToTransit
                return queue[index + 1]
            }
        }
    }

    // Walks backwards, skipping states that cannot be returned to.
    fun prevState(current: UbiSetupDeviceFlowState): UbiSetupDeviceFlowState {
        // The scan checks index - 1 down to 0 and returns the nearest state whose canBackTrack is
        // true. From FillWiFiInfo at index 2 it tries ChooseNetwork, then Init. From Init at index
        // 0 the range is empty, so it throws.
        queue.indexOf(current).let { index ->
            if (index == -1) throw UbiError.InvalidSetupDeviceFlowState
            else {
                (index - 1 downTo 0)
                    .firstNotNullOfOrNull { i ->
                        val state = queue[i]
                        if (state.canBackTrack) state else null
                    }
                    ?.let { prevState -> return prevState }
                    ?: throw UbiError.NoSetupDeviceFlowStateToTransit
            }
        }
    }
}
