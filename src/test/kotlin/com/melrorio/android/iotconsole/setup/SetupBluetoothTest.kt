package com.melrorio.android.iotconsole.setup

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.BleDeviceStandIn
import stubs.server.DeviceStandIn

/** Job 3: Wi-Fi setup over Bluetooth LE. */
@RunWith(RobolectricTestRunner::class)
class SetupBluetoothTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    /**
     * The product sets up over Bluetooth only: the SetupWifi command is written to the device's
     * characteristic, its replies (a tap, then the result) are read by notification, and the app
     * waits for the cloud to report the device activated.
     */
    @Test
    fun wifiSetupOverBluetoothReachesTheDeviceAndWaitsForActivation() {
        val device = DeviceStandIn("BLESET001", "melrorio-nr1", networks = mapOf("Office" to "office-pass"),
            onOnline = { TestStandIns.standIns.activateDevice(channelOf("BLESET001")) })
        BleDeviceStandIn(device, name = "Melrorio-BLESET001").start()
        grantBluetooth()
        joinWifi("Office")
        compose.signIn()
        compose.setupWifiOverBluetooth("BLESET001 melrorio-nr1", "office-pass")
        compose.waitForText("Success", 60_000)

        // The protocol probe, then the setup command.
        val sent = JsonParser.parseString(device.received.last()).asJsonObject
        assertEquals("SetupWifi", sent.get("command").asString)
        assertEquals("Office", sent.get("SSID").asString)
        assertEquals("office-pass", sent.get("password").asString)
    }
}

private fun channelOf(serial: String) = TestStandIns.standIns.store.find("channels", "serial", serial)!!.get("channel_id").asString

/** Opens setup for [code], fills the Wi-Fi form (the phone's network, [password]) and confirms the Bluetooth guide. */
internal fun ComposeTestRule.setupWifiOverBluetooth(code: String, password: String) {
    openSetupByTypedCode(code)
    waitForText("WiFi")
    tap("WiFi")
    waitForText("Office", 20_000)
    onNode(hasSetTextAction() and hasText("Wi-Fi password")).performTextInput(password)
    tap("I have checked the settings above")
    tap("Next")
    waitForText("The device is in Bluetooth mode")
    tap("The device is in Bluetooth mode")
    tap("Next")
}

internal fun grantBluetooth() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
}
