/*
 * Holds, as one mutable record, the values a device setup form gathers: the setup method and
 * network mode, device identifiers, then separate Wi-Fi, APN and Ethernet settings. Wi-Fi and
 * Ethernet each pair an IP allocation type with address, mask, gateway and two DNS fields.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.form

import com.melrorio.android.iotconsole.entities.product.UbiProductId
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceDeviceNetworkMode
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceEncryptionType
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceIPAllocationType
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceMethod

/**
 * All 24 properties are nullable vars defaulting to null, so the form can start empty and be
 * filled field by field. As a data class, equals, hashCode and copy cover every property, so
 * changing any field changes the hash; mind this if an instance is kept in a hash-based set or
 * used as a map key.
 */
data class UbiSetupDeviceFlowDataForm(
        // setup method
        var setupMethod: SetupDeviceMethod? = null,
        // device network mode
        var deviceNetworkMode: SetupDeviceDeviceNetworkMode? = null,
        // channel id
        var channelId: String? = null,
        // serial number
        var serialNumber: String? = null,
        var productId: UbiProductId? = null,
        // wifi
        var wifiSSID: String? = null,
        var wifiPassword: String? = null,
        var wifiEncryptionType: SetupDeviceEncryptionType? = null,
        var wifiType: SetupDeviceIPAllocationType? = null,
        var wifiStaticIP: String? = null,
        var wifiStaticMask: String? = null,
        var wifiStaticGateway: String? = null,
        var wifiStaticDNS1: String? = null,
        var wifiStaticDNS2: String? = null,
        // APN
        var apnType: String? = null,
        var apnKey: String? = null,
        var apnUsername: String? = null,
        var apnPassword: String? = null,
        // ethernet
        var ethType: SetupDeviceIPAllocationType? = null,
        var ethIP: String? = null,
        var ethMask: String? = null,
        var ethGateway: String? = null,
        var ethDNS1: String? = null,
        var ethDNS2: String? = null
)
