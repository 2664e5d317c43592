/*
 * Runs the custom-APN cellular setup against a simulated device over Bluetooth LE and checks that
 * the apn, user and pwd fields of the last command match what was typed. The device is created
 * with a SIM inserted. Once online, it activates the channel found in the store for serial
 * SIMSET001. The test fills the three text fields by position, confirms the settings, passes the
 * Bluetooth mode step and waits for Success.
 */
package com.melrorio.android.iotconsole.setup

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonParser
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.MainThreadEffects
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.BleDeviceStandIn
import stubs.server.DeviceStandIn

/** Job 3, SIM custom: the APN typed into the form reaches the device over Bluetooth LE. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
@OptIn(ExperimentalTestApi::class)
class SetupSimCustomTest {
    private val effects = MainThreadEffects()
    /**
     * The effects rule wraps the compose rule, so the dispatcher it provides is ready before the
     * activity starts.
     */
    private val compose = createAndroidComposeRule(MainActivity::class.java, effectContext = effects.dispatcher)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(effects).around(compose)

    /** The cellular setup command carries the custom APN, user and password; the device, SIM in, comes online. */
    @Test
    fun customApnSetupSendsTheTypedApn() {
        // If the store has no channel with serial SIMSET001 when the device comes online, the !!
        // throws and no activation happens.
        val device = DeviceStandIn("SIMSET001", "melrorio-nr1-4g", simIn = true,
            onOnline = { TestStandIns.standIns.activateDevice(TestStandIns.standIns.store.find("channels", "serial", "SIMSET001")!!.get("channel_id").asString) })
        BleDeviceStandIn(device, name = "Melrorio-SIMSET001").start()
        grantBluetooth()
        compose.signIn()
        compose.openSetupByTypedCode("SIMSET001 melrorio-nr1-4g")
        compose.waitForText("SIMCard_Custom")
        compose.tap("SIMCard_Custom")
        // The custom form counts as reached when APN shows, which may take up to 20 000 ms.
        compose.waitForText("APN", 20_000)
        val typed = listOf("iot.custom", "apn-user", "apn-pass")
        // Fields are filled by their index among nodes with a set-text action, so typed must stay
        // in the form's order: APN, user, password.
        typed.forEachIndexed { i, value -> compose.onAllNodes(hasSetTextAction())[i].performTextInput(value) }
        compose.tap("I have checked the settings above")
        compose.tap("Next")
        compose.waitForText("Put the NR1 in Bluetooth mode as shown below.")
        compose.tap("The device is in Bluetooth mode")
        compose.tap("Next")
        compose.waitForText("Success", 60_000)

        val sent = JsonParser.parseString(device.received.last()).asJsonObject
        // This checks only the three fields, not the command name, and only in the last message
        // the device received.
        assertEquals(typed, listOf("apn", "user", "pwd").map { sent.get(it).asString })
    }
}
