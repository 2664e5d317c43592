/*
 * Builds the configuration request for a device being set up, sends it over Bluetooth or the
 * device's access point, and then polls the remote service until the device reports itself
 * activated. Every function reads its input from the shared
 * UbiSetupDeviceViewModel.currentFlowDataForm, the current account and the product table. Progress
 * goes to the shared procedureMessage and phase fields of UbiSetupDeviceFlowDeploying. setup takes
 * a non-null request, so a null from brewRequest means there is nothing to send. checkDeviceStatus
 * sends nothing to the device and only queries the remote service.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.device.UbiDevice
import com.melrorio.android.iotconsole.entities.device.sendCommandByAP
import com.melrorio.android.iotconsole.entities.device.sendCommandByBLE
import com.melrorio.android.iotconsole.extensions.withTimeout
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.device_ap.UbiDeviceAPService
import com.melrorio.android.iotconsole.services.device_bluetooth.SCSD_State
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceRequest
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceRequestBuilder
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.channel.getDeviceStatus
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.UbiSetupDeviceFlowDeploying.PhaseState
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceDeviceNetworkMode
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceIPAllocationType
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceMethod

import java.net.UnknownHostException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONException

/**
 * Has only companion functions and no instance state, so the shared view-model and service
 * singletons must be filled in before any function here runs.
 */
class UbiSetupDeviceFlowDeployingFunctions {

    companion object {

        /**
         * 檢查裝置狀態
         */
        @Throws(UbiError.DeviceActivateTimeout::class)
        suspend fun checkDeviceStatus(context: Context) {
            // With no channel id there is nothing to poll, so the function returns normally, and a
            // caller cannot tell this apart from a successful activation.
            val channelId = UbiSetupDeviceViewModel.currentFlowDataForm.channelId ?: return

            // Set before the first poll, so the UI shows the wait for the device's first contact
            // for the whole polling period.
            UbiSetupDeviceFlowDeploying.procedureMessage.value = R.string.DeviceDeploy_WaitForDeviceFirstContact

            try {
                // Automatic SIM mode gets 300000 ms (5 minutes) to activate, and every other mode,
                // including an unset one, gets 60000 ms (1 minute).
                val activationWaitingPeriod =
                    if (UbiSetupDeviceViewModel.currentFlowDataForm.deviceNetworkMode == SetupDeviceDeviceNetworkMode.SIMCard_Auto)
                    300000L else 60000L

                val currentTime = System.currentTimeMillis()
                // The loop checks this wall-clock deadline itself, besides passing the period to
                // withTimeout. For example, in WiFi mode starting at t=0, polls run at roughly 5
                // s, 10 s, 15 s and so on. The first loop pass that finds the clock at or past 60
                // s throws DeviceActivateTimeout.
                val timeoutTime = currentTime + activationWaitingPeriod

                withTimeout(activationWaitingPeriod) {
                    val checkingIntervals = 5000L

                    // The first poll also waits one 5000 ms interval, so the device is never
                    // queried at the very moment the wait starts.
                    delay(checkingIntervals)

                    // True means the last poll reached the service and the device was not yet
                    // activated; false means the host name could not be resolved.
                    var needCheckRemoteStatus: Boolean
                    try {
                        // The status request runs on the IO dispatcher so the network call does
                        // not block the caller's dispatcher.
                        val ret = withContext(Dispatchers.IO) {
                            UbiRemoteService.singleton.getDeviceStatus(
                                context,
                                channelId
                            )
                        }

                        // Returning true from the block ends the wait. The value itself is
                        // discarded, and the function simply returns.
                        if (ret.isActivated) {
                            return@withTimeout true
                        } else {
                            needCheckRemoteStatus = true
                        }
                    } catch (err: UnknownHostException) {
                        // A failed host lookup does not end the wait. Only UnknownHostException is
                        // tolerated; any other exception leaves the block and is turned into
                        // DeviceActivateTimeout below.
                        needCheckRemoteStatus = false
                    }

                    // Keeps polling until the device is activated or the timeout is reached
                    while (true) {
                        if (needCheckRemoteStatus) {
                            // The deadline is checked before each wait, so a pass that starts past
                            // the deadline throws without polling again.
                            if (System.currentTimeMillis() >= timeoutTime) {
                                throw UbiError.DeviceActivateTimeout
                            }
                            delay(checkingIntervals)

                            try {
                                val ret = withContext(Dispatchers.IO) {
                                    UbiRemoteService.singleton.getDeviceStatus(
                                        context,
                                        channelId
                                    )
                                }
                                if (ret.isActivated) {
                                    return@withTimeout true
                                } else {
                                    needCheckRemoteStatus = true
                                }
                            } catch (err: java.net.UnknownHostException) {
                                needCheckRemoteStatus = false
                            }
                        } else {
                            // After a failed lookup this branch only resets the flag. The next
                            // pass then checks the deadline, waits and polls as usual, so a lookup
                            // failure adds no extra delay to the polling cycle.
                            needCheckRemoteStatus = true
                        }
                    }
                }
            } catch (err: Exception) {
                // Cancellation is matched by equality with AsyncCancelled and rethrown unchanged.
                // Every other exception, including the timeout thrown above and any error from
                // withTimeout or the status request, is reported as DeviceActivateTimeout.
                if (err == com.melrorio.android.iotconsole.services.error.UbiError.AsyncCancelled) {
                    throw err;
                } else {
                    throw UbiError.DeviceActivateTimeout
                }
            }
        }

        /**
         * send request to the device
         */
        @Throws(
            UbiError.ApDeviceConnectFailed::class,
            UbiError.ApDeviceSendCommandFailed::class,
            UbiError.UnknownDeviceSetupMethod::class
        )
        suspend fun setup(context: Context, request: UbiDeviceRequest) {
            val dataForm = UbiSetupDeviceViewModel.currentFlowDataForm
            // The device is built from the current QR code value, so the code must have been
            // scanned before setup runs.
            val device = UbiDevice(UbiSetupDeviceViewModel.qrcode.value)

            // Only BLE and AP have a transport. Any other method, including
            // NO_COMMUNICATION_WITH_DEVICE, throws UnknownDeviceSetupMethod with the method's
            // string form, which is "null" when none is set.
            when (dataForm.setupMethod) {
                SetupDeviceMethod.BLE -> {
                    setupViaBluetooth(context, device, request)
                }
                SetupDeviceMethod.AP -> {
                    setupViaDeviceAP(context, device, request)
                }

                else -> {
                    throw UbiError.UnknownDeviceSetupMethod("${dataForm.setupMethod}")
                }
            }
        }

        @Throws(UbiError.ApDeviceConnectFailed::class, UbiError.ApDeviceSendCommandFailed::class)
        private suspend fun setupViaDeviceAP(
            context: Context,
            device: UbiDevice,
            request: UbiDeviceRequest
        ) {
            // The first callback handles each device response. A tap carrying a code shows that
            // code's description as progress, and the !! fails if the description is null. A
            // successful result shows the success message. A failed result throws
            // ApDeviceReturnedError with the code's description, or "<N/A>" when there is no code.
            // Responses that are neither a tap nor a result are ignored.
            device.sendCommandByAP(request, {
                if (it.isTap && it.code != null) {
                    UbiSetupDeviceFlowDeploying.procedureMessage.value = it.code?.description(context)!!
                } else if (it.isResult) {
                    if (it.isResultSuccess) {
                        UbiSetupDeviceFlowDeploying.procedureMessage.value = R.string.DeviceDeploy_SCSD_Success
                    } else {
                        throw UbiError.ApDeviceReturnedError(it.code?.description(context) ?: "<N/A>")
                    }
                }

            }, {
                // The second callback marks the connect, request and finish phases as Success as
                // the access point session reaches each state. Other states leave the phases as
                // they are, and the third callback is empty.
                when (it) {
                    UbiDeviceAPService.SCSD_State.Connected -> {
                        UbiSetupDeviceFlowDeploying.phaseConnect.value = PhaseState.Success
                    }
                    UbiDeviceAPService.SCSD_State.Requested -> {
                        UbiSetupDeviceFlowDeploying.phaseRequest.value = PhaseState.Success
                    }
                    UbiDeviceAPService.SCSD_State.Finished -> {
                        UbiSetupDeviceFlowDeploying.phaseFinish.value = PhaseState.Success
                    }
                    else -> {}
                }
            }, {})
        }

        /**
         * Mirrors the access point path, with three differences: it sends over Bluetooth, it
         * passes the context to the transfer, and it throws BluetoothDeviceReturnedError on a
         * failed result. Its states come from the Bluetooth SCSD_State type rather than
         * UbiDeviceAPService.SCSD_State.
         */
        private suspend fun setupViaBluetooth(context: Context, device: UbiDevice, request: UbiDeviceRequest) {
            device.sendCommandByBLE(context, request, { it ->
                if (it.isTap && it.code != null) {
                    UbiSetupDeviceFlowDeploying.procedureMessage.value = it.code?.description(context)!!
                } else if (it.isResult) {
                    if (it.isResultSuccess) {
                        UbiSetupDeviceFlowDeploying.procedureMessage.value = R.string.DeviceDeploy_SCSD_Success
                    } else {
                        throw UbiError.BluetoothDeviceReturnedError(it.code?.description(context) ?: "<N/A>")
                    }
                }

            }, {
                when (it) {
                    SCSD_State.Connected -> {
                        UbiSetupDeviceFlowDeploying.phaseConnect.value = PhaseState.Success
                    }
                    SCSD_State.Requested -> {
                        UbiSetupDeviceFlowDeploying.phaseRequest.value = PhaseState.Success
                    }
                    SCSD_State.Finished -> {
                        UbiSetupDeviceFlowDeploying.phaseFinish.value = PhaseState.Success
                    }
                    else -> {}
                }
            }, {})
        }

        @Throws(
            UbiError.BluetoothSendCommandFailed::class,
            UbiError.UnknownDeviceNetworkMode::class,
            JSONException::class
        )
        /**
         * Returns null for NO_COMMUNICATION_WITH_DEVICE and for automatic SIM mode, so null means
         * there is no request to send, not that building failed. Every non-null path requires the
         * current account's backup IP. Each one also reads the product table's device config,
         * whose endpoint and MQTT fields are passed as null when the config is absent.
         */
        fun brewRequest(): UbiDeviceRequest? {
            val dataForm = UbiSetupDeviceViewModel.currentFlowDataForm
            // Nothing can be sent to a device that does not communicate with the phone.
            if (dataForm.setupMethod == SetupDeviceMethod.NO_COMMUNICATION_WITH_DEVICE) return null
            return when (dataForm.deviceNetworkMode) {
                SetupDeviceDeviceNetworkMode.WiFi -> {
                    brewRequestForWiFi()
                }
                SetupDeviceDeviceNetworkMode.SIMCard_Custom -> {
                    brewRequestForSIMCardCustom()
                }
                SetupDeviceDeviceNetworkMode.SIMCard_Auto -> {
                    brewRequestForSIMCardAuto()
                }
                SetupDeviceDeviceNetworkMode.Ethernet -> {
                    brewRequestForEthernet()
                }
                else -> {
                    // Also reached when no network mode is set; the error message is then the
                    // empty string.
                    throw UbiError.UnknownDeviceNetworkMode(dataForm.deviceNetworkMode?.description ?: "")
                }
            }
        }

        @Throws(UbiError.BluetoothSendCommandFailed::class, JSONException::class)
        private fun brewRequestForEthernet(): UbiDeviceRequest {
            // Only Static selects the static branch; DHCP and an unset type both fall through to
            // DHCP.
            return if (UbiSetupDeviceViewModel.currentFlowDataForm.ethType == SetupDeviceIPAllocationType.Static) {
                // STATIC
                val ethIP = UbiSetupDeviceViewModel.currentFlowDataForm.ethIP ?: throw UbiError.BluetoothSendCommandFailed("ethIP is null")
                // Each required field is checked in turn, and the first null one aborts with
                // BluetoothSendCommandFailed naming that field, even when the setup method is AP.
                // An empty string passes these checks.
                val ethMask = UbiSetupDeviceViewModel.currentFlowDataForm.ethMask ?: throw UbiError.BluetoothSendCommandFailed("ethMask is null")
                val ethGateway = UbiSetupDeviceViewModel.currentFlowDataForm.ethGateway ?: throw UbiError.BluetoothSendCommandFailed("ethGateway is null")
                val ethDNS1 = UbiSetupDeviceViewModel.currentFlowDataForm.ethDNS1 ?: throw UbiError.BluetoothSendCommandFailed("ethDNS_1 is null")
                val ethDNS2 = UbiSetupDeviceViewModel.currentFlowDataForm.ethDNS2 ?: throw UbiError.BluetoothSendCommandFailed("ethDNS_2 is null")

                // The backup IP comes from the signed-in account rather than the form, so a
                // missing account or backup IP fails the request even when every form field is
                // filled.
                val backupIP = UbiAuthService.shared().currentAccount.value?.backupIp ?: throw UbiError.BluetoothSendCommandFailed("backup_ip is null")
                // A missing product table or device config is not an error: host, port and MQTT
                // values then reach the builder as null.
                val deviceConfig = UbiAuthService.shared().productTable?.deviceConfig

                UbiDeviceRequestBuilder.setupEthernetStatic(
                    ip = ethIP,
                    mask = ethMask,
                    gw = ethGateway,
                    dns1 = ethDNS1,
                    dns2 = ethDNS2,
                    backupIp = backupIP,
                    host = deviceConfig?.endpoint,
                    port = deviceConfig?.port,
                    mqttHost = deviceConfig?.mqttHost,
                    mqttPort = deviceConfig?.mqttPort,
                    mqttIp = deviceConfig?.mqttBackupIp
                )
            } else {
                // DHCP
                val backupIP = UbiAuthService.shared().currentAccount.value?.backupIp ?: throw UbiError.BluetoothSendCommandFailed("backup_ip is null")
                val deviceConfig = UbiAuthService.shared().productTable?.deviceConfig
                // DHCP sends no address fields, only the backup IP and the server and MQTT
                // settings.
                UbiDeviceRequestBuilder.setupEthernetDHCP(
                    backupIp = backupIP,
                    host = deviceConfig?.endpoint,
                    port = deviceConfig?.port,
                    mqttHost = deviceConfig?.mqttHost,
                    mqttPort = deviceConfig?.mqttPort,
                    mqttIp = deviceConfig?.mqttBackupIp
                )
            }
        }

        @Throws(UbiError.BluetoothSendCommandFailed::class, JSONException::class)
        private fun brewRequestForSIMCardCustom(): UbiDeviceRequest {
            // All three APN values are required. Only null is rejected, so an empty username or
            // password passes.
            val apnKey = UbiSetupDeviceViewModel.currentFlowDataForm.apnKey ?: throw UbiError.BluetoothSendCommandFailed("apnKey is null")
            val apnUsername = UbiSetupDeviceViewModel.currentFlowDataForm.apnUsername ?: throw UbiError.BluetoothSendCommandFailed("apnUsername is null")
            val apnPassword = UbiSetupDeviceViewModel.currentFlowDataForm.apnPassword ?: throw UbiError.BluetoothSendCommandFailed("apnPassword is null")

            val backupIP = UbiAuthService.shared().currentAccount.value?.backupIp ?: throw UbiError.BluetoothSendCommandFailed("backup_ip is null")
            val deviceConfig = UbiAuthService.shared().productTable?.deviceConfig

            // The server settings after backupIp are passed by position, so their meaning depends
            // on the order of setupAPN's parameters.
            return UbiDeviceRequestBuilder.setupAPN(
                apn = apnKey,
                user = apnUsername,
                pwd = apnPassword,
                backupIp = backupIP,
                deviceConfig?.endpoint,
                deviceConfig?.port,
                deviceConfig?.mqttHost,
                deviceConfig?.mqttPort,
                deviceConfig?.mqttBackupIp
            )
        }

        /**
         * Automatic SIM mode sends no request, so brewRequest returns null for it;
         * checkDeviceStatus gives this mode the longer 300000 ms wait.
         */
        private fun brewRequestForSIMCardAuto(): UbiDeviceRequest? {
            return null
        }

        @Throws(UbiError.BluetoothSendCommandFailed::class, JSONException::class)
        private fun brewRequestForWiFi(): UbiDeviceRequest {
            // SSID, IP allocation type, password and encryption key are all required before the
            // type is examined, so a null password is rejected whatever the encryption type.
            val wifiSSID = UbiSetupDeviceViewModel.currentFlowDataForm.wifiSSID ?: throw UbiError.BluetoothSendCommandFailed("wifiSSID is null")
            val wifiType = UbiSetupDeviceViewModel.currentFlowDataForm.wifiType ?: throw UbiError.BluetoothSendCommandFailed("wifiType is null")
            val wifiPassword = UbiSetupDeviceViewModel.currentFlowDataForm.wifiPassword ?: throw UbiError.BluetoothSendCommandFailed("wifiPassword is null")
            // What gets sent is the encryption type's key, not the enum value itself.
            val wifiAuth = UbiSetupDeviceViewModel.currentFlowDataForm.wifiEncryptionType?.key ?: throw UbiError.BluetoothSendCommandFailed("wifiEncryptionType is null")

            val backupIP = UbiAuthService.shared().currentAccount.value?.backupIp ?: throw UbiError.BluetoothSendCommandFailed("backup_ip is null")
            val deviceConfig = UbiAuthService.shared().productTable?.deviceConfig

            // This when has no else branch, so the compiler requires DHCP and Static to cover
            // every SetupDeviceIPAllocationType value.
            return when (wifiType) {
                SetupDeviceIPAllocationType.DHCP -> {
                    UbiDeviceRequestBuilder.setupWiFiDHCP(
                        ssid = wifiSSID,
                        password = wifiPassword,
                        encryptionType = wifiAuth,
                        backupIp = backupIP,
                        host = deviceConfig?.endpoint,
                        port = deviceConfig?.port,
                        mqttHost = deviceConfig?.mqttHost,
                        mqttPort = deviceConfig?.mqttPort,
                        mqttIp = deviceConfig?.mqttBackupIp
                    )
                }
                // Static mode also requires the five address fields. As in setupAPN, the server
                // settings after backupIp are passed by position.
                SetupDeviceIPAllocationType.Static -> {
                    // Static IP
                    val staticIP = UbiSetupDeviceViewModel.currentFlowDataForm.wifiStaticIP ?: throw UbiError.BluetoothSendCommandFailed("staticIP is null")
                    val staticMask = UbiSetupDeviceViewModel.currentFlowDataForm.wifiStaticMask ?: throw UbiError.BluetoothSendCommandFailed("staticMask is null")
                    val staticGateway = UbiSetupDeviceViewModel.currentFlowDataForm.wifiStaticGateway ?: throw UbiError.BluetoothSendCommandFailed("staticGateway is null")
                    val staticDNS1 = UbiSetupDeviceViewModel.currentFlowDataForm.wifiStaticDNS1 ?: throw UbiError.BluetoothSendCommandFailed("staticDNS_1 is null")
                    val staticDNS2 = UbiSetupDeviceViewModel.currentFlowDataForm.wifiStaticDNS2 ?: throw UbiError.BluetoothSendCommandFailed("staticDNS_2 is null")

                    UbiDeviceRequestBuilder.setupWiFiStatic(
                        ssid = wifiSSID,
                        password = wifiPassword,
                        encryptionType = wifiAuth,
                        ip = staticIP,
                        mask = staticMask,
                        gw = staticGateway,
                        dns1 = staticDNS1,
                        dns2 = staticDNS2,
                        backupIp = backupIP,
                        deviceConfig?.endpoint,
                        deviceConfig?.port,
                        deviceConfig?.mqttHost,
                        deviceConfig?.mqttPort,
                        deviceConfig?.mqttBackupIp
                    )
                }
            }
        }
    }
}
