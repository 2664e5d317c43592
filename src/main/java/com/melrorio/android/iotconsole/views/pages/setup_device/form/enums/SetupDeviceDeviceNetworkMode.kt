/*
 * Lists the device network modes, each of which carries its own name as its description string.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.form.enums

enum class SetupDeviceDeviceNetworkMode(val description: String) {
    WiFi("WiFi"),
    SIMCard_Auto("SIMCard_Auto"),
    SIMCard_Custom("SIMCard_Custom"),
    Ethernet("Ethernet"),
}
