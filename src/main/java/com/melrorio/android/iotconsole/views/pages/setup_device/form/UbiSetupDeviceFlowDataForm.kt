package com.melrorio.android.iotconsole.views.pages.setup_device.form

import com.melrorio.android.iotconsole.entities.product.UbiProductId
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceDeviceNetworkMode
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceEncryptionType
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceIPAllocationType
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceMethod

/**
 * All fields are nullable vars, so the form can start empty and be filled in as the flow advances;
 * nothing here checks that the fields a given setupMethod or deviceNetworkMode needs are set.
 * Generated equals and hashCode cover every field, so changing one after storing the form in a set
 * or map key breaks lookup.
 */
data class UbiSetupDeviceFlowDataForm(
        // setup method
        var setupMethod: SetupDeviceMethod?,
        // device network mode
        var deviceNetworkMode: SetupDeviceDeviceNetworkMode?,
        // channel id
        var channelId: String?,
        // serial number
        var serialNumber: String?,
        var productId: UbiProductId?,
        // wifi
        var wifiSSID: String?,
        var wifiPassword: String?,
        var wifiEncryptionType: SetupDeviceEncryptionType?,
        var wifiType: SetupDeviceIPAllocationType?,
        var wifiStaticIP: String?,
        var wifiStaticMask: String?,
        var wifiStaticGateway: String?,
        var wifiStaticDNS1: String?,
        var wifiStaticDNS2: String?,
        // APN
        var apnType: String?,
        var apnKey: String?,
        var apnUsername: String?,
        var apnPassword: String?,
        // ethernet
        var ethType: SetupDeviceIPAllocationType?,
        var ethIP: String?,
        var ethMask: String?,
        var ethGateway: String?,
        var ethDNS1: String?,
        var ethDNS2: String?
)
