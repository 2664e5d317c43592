package com.melrorio.android.iotconsole.setup

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.channel.dismissError
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import androidx.compose.ui.test.onLast
import org.junit.Assert.assertEquals
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.robolectric.shadows.ShadowWifiInfo
import stubs.server.DeviceStandIn
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupDeviceTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    /** Job 1: a device code typed into the scan sheet binds the device and opens its setup. */
    @Test
    fun typedDeviceCodeOpensSetupForItsChannel() {
        compose.signIn()
        compose.openSetupByTypedCode("SETUPQR01 melrorio-ws1")
        compose.waitForText("WiFi")
        val channel = TestStandIns.standIns.store.find("channels", "serial", "SETUPQR01")
        assertEquals("1001", channel?.get("user_id")?.asString)
        assertEquals("melrorio-ws1", channel?.get("product_id")?.asString)
        // The phone is on no Wi-Fi, so the form's network name stays empty and is refused.
        compose.tap("WiFi")
        compose.tap("I have checked the settings above")
        compose.tap("Next")
        compose.waitForText("[6012] Invalid Wi-Fi settings")
        assertTrue(compose.onAllNodes(hasText("%1\$s", substring = true)).fetchSemanticsNodes().isEmpty())
        compose.dismissError("[6012] Invalid Wi-Fi settings")
    }

    @Test
    fun invalidCodeShowsItsErrorAndOpensNoSetup() {
        compose.signIn()
        compose.openSetupByTypedCode("not a device code!")
        compose.waitForText("[6008] Invalid QR code")
        assertTrue(compose.onAllNodes(hasText("WiFi")).fetchSemanticsNodes().isEmpty())
    }

    /**
     * Job 2: Wi-Fi over the device's access point: the phone's SSID fills the form, the SetupWifi
     * command reaches the device with the form's values and the product table's addresses, and
     * the app waits for the cloud to report the device activated.
     */
    @Test
    fun wifiSetupOverTheAccessPointReachesTheDeviceAndWaitsForActivation() {
        val device = DeviceStandIn("SETUPAP01", "melrorio-ws1", networks = mapOf("Office" to "office-pass"),
            onOnline = { TestStandIns.standIns.activateDevice(channelOf("SETUPAP01")) })
        device.startAccessPoint().use { ap ->
            System.setProperty("ubi.device.ap.host", ap.host)
            System.setProperty("ubi.device.ap.port", ap.port.toString())
            joinWifi("Office")
            compose.signIn()
            compose.openSetupByTypedCode("SETUPAP01 melrorio-ws1")
            compose.waitForText("WiFi")
            compose.tap("WiFi")
            // The SSID field (read-only) shows the network the phone is on.
            compose.waitForText("Office", 20_000)
            compose.onNode(hasSetTextAction() and hasText("Wi-Fi password")).performTextInput("office-pass")
            compose.tap("I have checked the settings above")
            compose.tap("Next")
            compose.waitForText("The device is in AP mode")
            compose.tap("The device is in AP mode")
            joinWifi("Melrorio-SETUP")
            compose.tap("Next")
            compose.waitForText("This phone is on the device's Wi-Fi")
            // Unticked, the first Go Ahead does nothing: the page stays.
            compose.onAllNodes(hasText("Go Ahead") and hasClickAction()).onFirst().performClick()
            compose.mainClock.advanceTimeBy(2_000)
            compose.onNodeWithText("This phone is on the device's Wi-Fi").assertExists()
            compose.tap("This phone is on the device's Wi-Fi")
            compose.onAllNodes(hasText("Go Ahead") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("Success", 60_000)

            val sent = JsonParser.parseString(device.received.single()).asJsonObject
            val standIns = TestStandIns.standIns
            assertEquals("SetupWifi", sent.get("command").asString)
            assertEquals("Office", sent.get("SSID").asString)
            assertEquals("office-pass", sent.get("password").asString)
            assertEquals(1, sent.get("dhcp").asInt)
            assertEquals("127.0.0.1", sent.get("Host").asString)
            assertEquals(standIns.baseUrl.substringAfterLast(":").toInt(), sent.get("Port").asInt)
            assertEquals(standIns.mqttHost, sent.get("MqttHost").asString)
            assertEquals(standIns.mqttPort, sent.get("MqttPort").asInt)
        }
    }

    @After
    fun forgetAccessPoint() {
        System.clearProperty("ubi.device.ap.host")
        System.clearProperty("ubi.device.ap.port")
    }
}

private fun channelOf(serial: String) = TestStandIns.standIns.store.find("channels", "serial", serial)!!.get("channel_id").asString

/** The phone's Wi-Fi is connected to [ssid] (Robolectric's Wi-Fi shadow); reading it needs fine location. */
internal fun joinWifi(ssid: String) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setSSID(ssid)
    shadowOf(info).setSupplicantState(SupplicantState.COMPLETED)
    shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
}

/** Scrolls to the node with [text] and taps it. */
internal fun ComposeTestRule.tap(text: String) {
    // The test window is small: nodes below its edge get the click through their semantics action.
    onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
}

/** Taps the Home top bar's overflow button (the right-most unlabelled button at the top). */
internal fun ComposeTestRule.openHomeOverflow() {
    val nodes = onAllNodes(hasClickAction()).fetchSemanticsNodes()
    val target = nodes.filter {
        it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null &&
            it.boundsInRoot.top < 300f
    }.maxBy { it.boundsInRoot.right }
    onNode(SemanticsMatcher("overflow button") { it.id == target.id }).performClick()
}

/** Home overflow -> "Set up device" -> scan sheet -> "Enter manually" -> type the code -> Submit. */
internal fun ComposeTestRule.openSetupByTypedCode(code: String) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
    openHomeOverflow()
    waitForText("Set up device")
    onNodeWithText("Set up device").performClick()
    waitForText("Enter manually")
    onNodeWithText("Enter manually").performClick()
    waitFor(hasSetTextAction())
    onAllNodes(hasSetTextAction()).onFirst().performTextInput(code)
    onAllNodesWithText("Submit").onFirst().performClick()
}
