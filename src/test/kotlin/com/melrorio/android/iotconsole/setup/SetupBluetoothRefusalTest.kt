package com.melrorio.android.iotconsole.setup

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.BleDeviceStandIn
import stubs.server.DeviceStandIn

/** Setup over Bluetooth LE: the device's result comes after its tap reply, and a refusal is shown. */
@RunWith(RobolectricTestRunner::class)
class SetupBluetoothRefusalTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    /** A wrong Wi-Fi password: the device taps, then refuses with its code, which the result page shows. */
    @Test
    fun theDevicesRefusalAfterItsTapReplyEndsTheSetupWithItsError() {
        val device = DeviceStandIn("BLEREF001", "melrorio-nr1", networks = mapOf("Office" to "office-pass"))
        BleDeviceStandIn(device, name = "Melrorio-BLEREF001").start()
        grantBluetooth()
        joinWifi("Office")
        compose.signIn()
        compose.setupWifiOverBluetooth("BLEREF001 melrorio-nr1", "wrong-pass")
        compose.waitForText("Wi-Fi authentication failed", 30_000)
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("Success")).fetchSemanticsNodes().isEmpty())
    }
}
