/*
 * Holds the device-setup wizard's shared state: the scanned QR code, the form being filled in, and
 * the flow schema and step the user is on, exposed as read-only StateFlows. prepare is called with
 * a scanned code and channel id; it seeds the form and builds a resource manager for the product,
 * and prepareProductResource then loads that product's resources. Once the form has a network mode
 * and setup method, inferCurrentFlowSchema picks a schema. gotoFirstState, nextState, prevState
 * and backToFillInfoState then move the current state within that schema. Steps outside the
 * schema, and errors from nextState, are shown through the app's dialog dispatcher instead of
 * being thrown to the caller.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device

import android.content.Context

import androidx.lifecycle.ViewModel

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.product.UbiQRCode
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.network.UbiNetworkService
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.shared.UbiSetupDeviceResourceManager
import com.melrorio.android.iotconsole.views.pages.setup_device.form.UbiSetupDeviceFlowDataForm
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceDeviceNetworkMode
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceMethod
import com.melrorio.android.iotconsole.views.pages.setup_device.state.UbiSetupDeviceFlowSchema
import com.melrorio.android.iotconsole.views.pages.setup_device.state.UbiSetupDeviceFlowState

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Instances carry no state of their own, since every member sits in the companion object, so
 * callers use it without an instance.
 */
class UbiSetupDeviceViewModel : ViewModel() {

    /**
     * All setup state lives in this companion object, so it is shared by every instance of this
     * ViewModel and outlives any one of them. Only prepare and clearForm reset it.
     */
    companion object {

        /**
         * Null until prepare runs, and prepareProductResource calls it with a safe call, so
         * loading resources before prepare does nothing.
         */
        var setupDeviceResourceManager: UbiSetupDeviceResourceManager? = null
        /**
         * Starts as UbiQRCode.empty, which prepareProductResource treats as nothing scanned and
         * skips.
         */
        private var _qrcode = MutableStateFlow<UbiQRCode>(UbiQRCode.empty)
        val qrcode = _qrcode.asStateFlow()

        private var _currentFlowSchema = MutableStateFlow<UbiSetupDeviceFlowSchema>(
            UbiSetupDeviceFlowSchema.pending
        )
        /**
         * nextState and prevState read the schema through this public view; the value changes only
         * when inferCurrentFlowSchema or clearForm writes the backing flow.
         */
        var currentFlowSchema: StateFlow<UbiSetupDeviceFlowSchema> = _currentFlowSchema.asStateFlow()
        /**
         * Starts at the pending schema's first state, so the state and the schema agree before any
         * schema is inferred.
         */
        private var _currentFlowState = MutableStateFlow<UbiSetupDeviceFlowState>(
            UbiSetupDeviceFlowSchema.pending.firstState
        )
        var currentFlowState: StateFlow<UbiSetupDeviceFlowState> = _currentFlowState.asStateFlow()
        /**
         * Every nextState call sets this to the passed error or to null, so it only ever holds the
         * error from the most recent step.
         */
        private var _lastError = MutableStateFlow<Exception?>(null)
        val lastError = _lastError.asStateFlow()
        /**
         * resetForm and clearForm replace this object rather than changing it, so code that kept
         * the old reference will not see later values.
         */
        var currentFlowDataForm = UbiSetupDeviceFlowDataForm()

        /**
         * Derives the product id from the current QR code on each call, so before prepare it
         * reflects UbiQRCode.empty.
         */
        fun isRegisteredProduct(context: Context): Boolean =
            qrcode.value.productId(context).isRegisteredProduct

        /**
         * Changes the existing form in place, so a method or network mode already chosen survives
         * a new scan unless clearForm or resetForm runs.
         */
        fun prepare(context: Context, code: UbiQRCode, channelId: String) {
            _qrcode.value = code
            currentFlowDataForm.channelId = channelId
            currentFlowDataForm.serialNumber = qrcode.value.serialNumber
            currentFlowDataForm.productId = qrcode.value.productId(context)
            // Replaces any earlier manager, and prepareProductResource works on whichever manager
            // is here when it runs.
            setupDeviceResourceManager =
                UbiSetupDeviceResourceManager(qrcode.value.productId(context))
        }

        suspend fun prepareProductResource(context: Context) {
            val code = _qrcode.value
            // When no code has been scanned, this skips both the resource load and the write-back.
            if (code != UbiQRCode.empty) {
                setupDeviceResourceManager?.prepare(context)
                // Writes back the code read before the suspending prepare call only if prepare has
                // not set a newer code meanwhile.
                _qrcode.compareAndSet(code, code)
            }
        }

        /**
         * Unlike clearForm, this leaves the schema, state and lastError alone, and it takes the
         * serial number and product id from the QR code instead of the old form.
         */
        fun resetForm(context: Context) {
            currentFlowDataForm = UbiSetupDeviceFlowDataForm(
                channelId = currentFlowDataForm.channelId,
                serialNumber = _qrcode.value.serialNumber,
                productId = _qrcode.value.productId(context),
            )
        }

        /**
         * Resets everything to the pending schema, but keeps what prepare set: the QR code, the
         * channel id, serial number and product id, and setupDeviceResourceManager.
         */
        fun clearForm() {
            _lastError.value = null
            _currentFlowSchema.value = UbiSetupDeviceFlowSchema.pending
            _currentFlowState.value = UbiSetupDeviceFlowSchema.pending.firstState
            currentFlowDataForm = UbiSetupDeviceFlowDataForm(
                channelId = currentFlowDataForm.channelId,
                serialNumber = currentFlowDataForm.serialNumber,
                productId = currentFlowDataForm.productId,
            )
        }

        /**
         * Uses the current schema's first state; after clearForm that is the pending schema's
         * first state.
         */
        suspend fun gotoFirstState(context: Context) {
            val state = _currentFlowSchema.value.firstState
            gotoState(context, state)
        }

        /**
         * Does nothing when the schema has no fill-info state; callers can check this first with
         * hasFillInfoState.
         */
        suspend fun backToFillInfoState(context: Context) {
            val state = getFillInfoState()
            state?.let { gotoState(context, it) }
        }

        fun hasFillInfoState(): Boolean = getFillInfoState() != null

        /**
         * Returns the first entry, in fillInfoStates order, that the schema contains, so if a
         * schema has several, the earlier listed one wins.
         */
        private fun getFillInfoState(): UbiSetupDeviceFlowState? =
            UbiSetupDeviceFlowState.fillInfoStates.find { state ->
                _currentFlowSchema.value.hasState(state)
            }


        /**
         * If the target is not in the schema, the current state stays as it is and
         * UbiError.InvalidSetupDeviceFlowState is shown instead.
         */
        private suspend fun gotoState(context: Context, state: UbiSetupDeviceFlowState) {
            if (_currentFlowSchema.value.hasState(state)) {
                _currentFlowState.value = state
            } else {
                UbiApp.singleton.dialogEventDispatcher.showError(
                    context, UbiError.InvalidSetupDeviceFlowState
                )
            }
        }

        /**
         * Each network mode and setup method pair maps to one schema. SIMCard_Auto ignores the
         * setup method, and a product with no communication ignores the network mode. Any other
         * combination, including an unset method, falls back to pending.
         */
        fun inferCurrentFlowSchema() {

            // Checked first, so this method wins over any network mode; for example, Ethernet with
            // NO_COMMUNICATION_WITH_DEVICE gives noCommunication.
            if (currentFlowDataForm.setupMethod == SetupDeviceMethod.NO_COMMUNICATION_WITH_DEVICE) {
                _currentFlowSchema.value = UbiSetupDeviceFlowSchema.noCommunication
                return
            }

            if (currentFlowDataForm.deviceNetworkMode == SetupDeviceDeviceNetworkMode.WiFi
                && currentFlowDataForm.setupMethod.let {
                    it == SetupDeviceMethod.BLE
                }
            ) {
                _currentFlowSchema.value = UbiSetupDeviceFlowSchema.wiFi_By_BLE
                return
            }

            if (currentFlowDataForm.deviceNetworkMode == SetupDeviceDeviceNetworkMode.SIMCard_Custom
                && currentFlowDataForm.setupMethod.let {
                    it == SetupDeviceMethod.BLE
                }
            ) {
                _currentFlowSchema.value = UbiSetupDeviceFlowSchema.sIMCard_Custom_By_BLE
                return
            }

            if (currentFlowDataForm.deviceNetworkMode == SetupDeviceDeviceNetworkMode.Ethernet
                && currentFlowDataForm.setupMethod.let {
                    it == SetupDeviceMethod.BLE
                }
            ) {
                _currentFlowSchema.value = UbiSetupDeviceFlowSchema.eth_By_BLE
                return
            }

            if (currentFlowDataForm.deviceNetworkMode == SetupDeviceDeviceNetworkMode.WiFi
                && currentFlowDataForm.setupMethod.let {
                    it == SetupDeviceMethod.AP
                }
            ) {
                _currentFlowSchema.value = UbiSetupDeviceFlowSchema.wiFi_By_AP
                return
            }

            if (currentFlowDataForm.deviceNetworkMode == SetupDeviceDeviceNetworkMode.SIMCard_Custom
                && currentFlowDataForm.setupMethod.let {
                    it == SetupDeviceMethod.AP
                }
            ) {
                _currentFlowSchema.value = UbiSetupDeviceFlowSchema.sIMCard_Custom_By_AP
                return
            }

            if (currentFlowDataForm.deviceNetworkMode == SetupDeviceDeviceNetworkMode.Ethernet
                && currentFlowDataForm.setupMethod.let {
                    it == SetupDeviceMethod.AP
                }
            ) {
                _currentFlowSchema.value = UbiSetupDeviceFlowSchema.eth_By_AP
                return
            }

            // This is reached for SIMCard_Auto with BLE or AP, because the earlier checks need
            // other modes, and the result is sIMCard_Auto.
            if (currentFlowDataForm.deviceNetworkMode == SetupDeviceDeviceNetworkMode.SIMCard_Auto) {
                _currentFlowSchema.value = UbiSetupDeviceFlowSchema.sIMCard_Auto
                return
            }

            // For example, WiFi with no method set, or a form with no network mode, ends here.
            _currentFlowSchema.value = UbiSetupDeviceFlowSchema.pending
        }

        suspend fun nextState(context: Context, error: Exception? = null) {
            // Written before the move, so whoever observes the new state can already read the
            // error passed in for the finished step.
            _lastError.value = error
            try {
                _currentFlowState.value = currentFlowSchema.value
                    .nextState(currentFlowState.value)
            } catch (error: Exception) {
                UbiApp.singleton.dialogEventDispatcher.showError(context, error)
            }
        }

        /**
         * Unlike nextState, there is no catch here, so an exception from the schema's prevState
         * reaches the caller.
         */
        fun prevState() {
            _currentFlowState.value = currentFlowSchema.value
                .prevState(currentFlowState.value)
        }

        suspend fun readNetworkSSID(context: Context): String {
            // Suspends for 100 ms, then returns the SSID that the network service reports at that
            // moment.
            delay(100)
            return UbiNetworkService.getInstance(context).currentWiFiSSID
        }

        /**
         * Recomputed on every read, so it always follows the latest QR code.
         */
        val expectedDeviceSSID: String
            get() = qrcode.value.apSSID

        /**
         * This and isBuiltInSIMCard return false when the product id maps to no product.
         */
        fun isExtendedProduct(context: Context): Boolean =
            qrcode.value.productId(context).product?.isExtended ?: false

        fun isBuiltInSIMCard(context: Context): Boolean =
            qrcode.value.productId(context).product?.isBuiltInSIMCard ?: false

    }

}
