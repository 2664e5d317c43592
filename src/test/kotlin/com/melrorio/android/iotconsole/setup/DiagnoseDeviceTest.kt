/*
 * Drives the Diagnose device page over the device's access point. Each test points the app at a
 * local socket through the ubi.device.ap.host and ubi.device.ap.port system properties, then signs
 * in, opens the page with openDiagnose, picks a preset command and reads the outcome from the
 * screen. The @After method clears those properties, since system properties outlive a single test
 * in the same JVM. The helpers at the bottom find nodes by their visible labels, so renaming a
 * label on the page breaks them.
 */
package com.melrorio.android.iotconsole.setup

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.DeviceStandIn

/** Job 4: Diagnose device over the device's access point. */
@RunWith(RobolectricTestRunner::class)
class DiagnoseDeviceTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    @Test
    fun presetCommandOverTheAccessPointShowsTheDevicesReply() {
        val device = DeviceStandIn("DIAGAP001", "melrorio-ws1")
        // use closes the access point when the block ends, even if an assertion fails.
        device.startAccessPoint().use { ap ->
            System.setProperty("ubi.device.ap.host", ap.host)
            System.setProperty("ubi.device.ap.port", ap.port.toString())
            compose.signIn()
            compose.openDiagnose("DIAGAP001", "melrorio-ws1")
            compose.choosePreset("ReadProduct")
            compose.tap("Start diagnosis")
            // The device's reply, with the serial it reads from itself, lands in the result field.
            compose.waitForText("\"serial\":\"DIAGAP001\"", 20_000)
            compose.waitForText("Stopped")
            // single() requires the app to have sent exactly one message, whose command field must
            // be the chosen preset.
            assertEquals("ReadProduct", JsonParser.parseString(device.received.single()).asJsonObject.get("command").asString)
        }
    }

    /** Cancel stops a running command: a reply that comes after it is not shown, and no error is. */
    @Test
    fun cancelStopsARunningCommand() {
        // A device that answers only when the test says so.
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { slow ->
            val link = CompletableFuture<Socket>()
            // accept blocks until the app connects, so it runs on a daemon thread and hands the
            // socket over through the future; the socket sends nothing until the test writes to
            // it.
            thread(isDaemon = true) { link.complete(slow.accept()) }
            System.setProperty("ubi.device.ap.host", "127.0.0.1")
            System.setProperty("ubi.device.ap.port", slow.localPort.toString())
            compose.signIn()
            compose.openDiagnose("DIAGAP002", "melrorio-ws1")
            compose.choosePreset("ReadWifi")
            compose.tap("Start diagnosis")
            compose.waitForText("Waiting read...", 20_000)
            compose.tap("Stop diagnosis")
            compose.waitForText("Start diagnosis")
            // The reply is written only after Stop, and the socket is then closed by use. The 5 s
            // timeout fails the test if the app never connected, and the reply ends with a
            // carriage return.
            link.get(5, TimeUnit.SECONDS).use { it.getOutputStream().write("{\"type\":\"result\",\"status\":0,\"code\":\"0\",\"SSID\":\"Late\"}\r".toByteArray()) }
            compose.waitForText("Stopped", 10_000)
            // Substring matching catches the late SSID or any error text even inside longer
            // strings.
            assertTrue(compose.onAllNodes(hasText("Late", substring = true)).fetchSemanticsNodes().isEmpty())
            assertTrue(compose.onAllNodes(hasText("Error", substring = true)).fetchSemanticsNodes().isEmpty())
        }
    }

    /** The page's scan button: a device code typed into the scan sheet fills the product id and serial. */
    @Test
    fun codeTypedIntoTheScanSheetFillsProductIdAndSerial() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        compose.signIn()
        compose.openHomeOverflow()
        compose.waitForText("Diagnose device")
        compose.onNodeWithText("Diagnose device").performClick()
        compose.tap("Scan")
        compose.waitForText("Enter manually")
        compose.onNodeWithText("Enter manually").performClick()
        // Matches only a text field inside a dialog, so the page's own product id and serial
        // fields are not typed into.
        compose.waitFor(hasSetTextAction() and hasAnyAncestor(isDialog()))
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("DIAGQR001 melrorio-ws1")
        compose.onNode(hasText("Submit") and hasAnyAncestor(isDialog())).performClick()
        // The typed code "DIAGQR001 melrorio-ws1" must end up split across two fields: DIAGQR001
        // in one and melrorio-ws1 in another.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("DIAGQR001")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodes(hasSetTextAction() and hasText("melrorio-ws1")).fetchSemanticsNodes().isNotEmpty())
    }

    @After
    fun forgetAccessPoint() {
        System.clearProperty("ubi.device.ap.host")
        System.clearProperty("ubi.device.ap.port")
    }
}

/** Home overflow -> "Diagnose device"; picks the AP method and types the product id and serial. */
internal fun ComposeTestRule.openDiagnose(serial: String, productId: String) {
    openHomeOverflow()
    waitForText("Diagnose device")
    onNodeWithText("Diagnose device").performClick()
    waitForText("Start diagnosis")
    // The page keeps the method it was left with.
    if (onAllNodes(hasText("Bluetooth") and hasClickAction()).fetchSemanticsNodes().isNotEmpty()) {
        onNode(hasText("Bluetooth") and hasClickAction()).performClick()
        waitForClickable("AP")
        onNode(hasText("AP") and hasClickAction()).performClick()
    }
    waitForIdle()
    // Index 0 receives the product id and index 1 the serial, so the page's field order must match
    // these indexes.
    onAllNodes(hasSetTextAction())[0].performTextReplacement(productId)
    onAllNodes(hasSetTextAction())[1].performTextReplacement(serial)
}

/** Opens the command list and picks [preset]. */
internal fun ComposeTestRule.choosePreset(preset: String) {
    onAllNodes(hasText("Command") and hasClickAction()).onFirst().performClick()
    waitForClickable(preset)
    onNode(hasText(preset) and hasClickAction()).performClick()
    // Waits until the preset's JSON, e.g. "command":"ReadProduct", is on screen, which confirms
    // the pick took effect.
    waitForText("\"command\":\"$preset\"")
}

/** Waits for a clickable node labelled [text] (a menu item: its label is merged into it). */
internal fun ComposeTestRule.waitForClickable(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
