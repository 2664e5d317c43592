/*
 * Drives the Ethernet setup flow end to end against a simulated device reached over Bluetooth LE,
 * then checks the JSON command that device received. The test switches IP assignment from DHCP to
 * Static, fills the five address fields in screen order, confirms the settings and the Bluetooth
 * mode step, and waits for Success. When the device reports itself online, its callback activates
 * the channel stored for serial ETHSET001.
 */
package com.melrorio.android.iotconsole.setup

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
import stubs.server.BleDeviceStandIn
import stubs.server.DeviceStandIn

/** Job 3, Ethernet: static addressing over Bluetooth LE. */
@RunWith(RobolectricTestRunner::class)
class SetupEthernetTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * AppSetupRule is the outer rule, so its setup runs before the activity starts and its
     * teardown runs after the activity is closed.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    /** The SetupEthernet command carries the static fields as typed; the device, cable in, comes online. */
    @Test
    fun staticEthernetSetupSendsTheTypedAddresses() {
        // cableIn = true makes the device report a connected cable. The callback looks up the
        // channel by serial, and its !! throws if the store holds no channel for ETHSET001.
        val device = DeviceStandIn("ETHSET001", "melrorio-nr1", cableIn = true,
            onOnline = { TestStandIns.standIns.activateDevice(TestStandIns.standIns.store.find("channels", "serial", "ETHSET001")!!.get("channel_id").asString) })
        BleDeviceStandIn(device, name = "Melrorio-ETHSET001").start()
        grantBluetooth()
        compose.signIn()
        compose.openSetupByTypedCode("ETHSET001 melrorio-nr1")
        compose.waitForText("Ethernet")
        compose.tap("Ethernet")
        compose.waitForText("IP assignment")
        // Clicking the current DHCP choice is what brings up the clickable Static entries that are
        // waited for next.
        compose.onNode(hasText("DHCP") and hasClickAction()).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Static") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // onLast takes the last match, so the choice still works when more than one clickable node
        // reads Static.
        compose.onAllNodes(hasText("Static") and hasClickAction()).onLast().performClick()
        compose.waitForText("IP input")
        val typed = listOf("192.168.10.20", "255.255.255.0", "192.168.10.1", "192.168.10.1", "8.8.8.8")
        // Fields are filled by their index among nodes with a set-text action, so typed must keep
        // the order ip, mask, gw, dns1, dns2 that is asserted below.
        typed.forEachIndexed { i, value -> compose.onAllNodes(hasSetTextAction())[i].performTextInput(value) }
        compose.tap("I have checked the settings above")
        compose.tap("Next")
        compose.waitForText("The device is in Bluetooth mode")
        compose.tap("The device is in Bluetooth mode")
        compose.tap("Next")
        // Success may take up to 60 000 ms, far longer than the other waits.
        compose.waitForText("Success", 60_000)

        // Only the last message the device received is checked, so SetupEthernet must be the final
        // one sent.
        val sent = JsonParser.parseString(device.received.last()).asJsonObject
        assertEquals("SetupEthernet", sent.get("command").asString)
        // dhcp 0 is what the Static choice puts in the command.
        assertEquals(0, sent.get("dhcp").asInt)
        assertEquals(typed, listOf("ip", "mask", "gw", "dns1", "dns2").map { sent.get(it).asString })
    }
}
