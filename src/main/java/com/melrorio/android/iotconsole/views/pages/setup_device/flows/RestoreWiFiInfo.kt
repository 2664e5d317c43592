/*
 * Copies the current flow data form into the Wi-Fi screen's states in two guarded stages. The
 * first stage sets the IP allocation type, the static address fields and the SSID, and falls back
 * to a Wi-Fi refresh when the form holds no SSID; any exception there ends the whole function. The
 * second stage sets the encryption type, the remember flag and the password, reading local storage
 * when remembering is on, and clears the confirmation flag. Its exceptions are swallowed, so some
 * states may be left partly updated.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel
import com.melrorio.android.iotconsole.views.pages.setup_device.form.UbiSetupDeviceFlowDataForm
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceEncryptionType
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceIPAllocationType

/**
 * Fills the Wi-Fi form state from the current flow data and the remembered Wi-Fi info.
 */
internal suspend fun UbiSetupDeviceFlowFillWiFiInfo.Companion.restoreWiFiInfo(
  context: Context,
  wifiTypeState: MutableState<SetupDeviceIPAllocationType>,
  wifiStaticIPState: MutableState<String>,
  wifiStaticMaskState: MutableState<String>,
  wifiStaticGatewayState: MutableState<String>,
  wifiStaticDNS1State: MutableState<String>,
  wifiStaticDNS2State: MutableState<String>,
  wifiSSIDState: MutableState<String>,
  requestPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  wifiEncryptionTypeState: MutableState<SetupDeviceEncryptionType>,
  wifiRememberState: MutableState<Boolean>,
  wifiPasswordState: MutableState<String>,
  wifiUserConfirmState: MutableState<Boolean>
) {
  // Declared outside the try so the second stage can read it; the early return in the catch means
  // it is always assigned by the time the second stage runs.
  val form: UbiSetupDeviceFlowDataForm
  try {
    form = UbiSetupDeviceViewModel.currentFlowDataForm
    // A value not found in all, such as a null form.wifiType, yields DHCP.
    val wifiType: SetupDeviceIPAllocationType =
        SetupDeviceIPAllocationType.all.find { it == form.wifiType }
            ?: SetupDeviceIPAllocationType.DHCP
    wifiTypeState.value = wifiType
    wifiStaticIPState.value = form.wifiStaticIP ?: ""
    wifiStaticMaskState.value = form.wifiStaticMask ?: ""
    wifiStaticGatewayState.value = form.wifiStaticGateway ?: ""
    wifiStaticDNS1State.value = form.wifiStaticDNS1 ?: ""
    wifiStaticDNS2State.value = form.wifiStaticDNS2 ?: ""
    if (form.wifiSSID != null) {
      wifiSSIDState.value = form.wifiSSID!!
    } else {
      // Reached only when the form has no SSID; wifiSSIDState is handed to the refresh in place of
      // a form value.
      UbiSetupDeviceFlowFillWiFiInfo.Companion.refreshCurrentWiFiWithCheckPermission(requestPermissionLauncher,
          wifiSSIDState, context)
    }
  } catch (e: Exception) {
    // Leave the remaining fields untouched when the form could not be read
    return
  }
  try {
    val encryptionType: SetupDeviceEncryptionType =
        SetupDeviceEncryptionType.all.find { it == form.wifiEncryptionType }
            ?: SetupDeviceEncryptionType.Auto
    wifiEncryptionTypeState.value = encryptionType
    if (UbiLocalStorageService.singleton.getBool(UbiLocalStorageService.LocalStorageKey.WIFI_INFO_REMEMBER)) {
      wifiRememberState.value = true
      wifiPasswordState.value =
          UbiLocalStorageService.singleton.getString(UbiLocalStorageService.LocalStorageKey.WIFI_INFO_PASSWORD)
              ?: ""
      // A stored type wins over the form's key. With neither present, or with a key that matches
      // no entry, encryption falls back to Auto, replacing the value set just above.
      val storedType: String? =
          UbiLocalStorageService.singleton.getString(UbiLocalStorageService.LocalStorageKey.WIFI_INFO_TYPE)
              ?: form.wifiEncryptionType?.key
      wifiEncryptionTypeState.value =
          SetupDeviceEncryptionType.all.find { it.key == storedType }
              ?: SetupDeviceEncryptionType.Auto
    } else {
      // Without remembering, the stored password and type are ignored and encryption resets to
      // Auto whatever the form holds.
      wifiRememberState.value = false
      wifiPasswordState.value = ""
      wifiEncryptionTypeState.value = SetupDeviceEncryptionType.Auto
    }
    wifiUserConfirmState.value = false
  } catch (e: Exception) {
    // Failures while restoring the remembered Wi-Fi info are ignored
  }
}
