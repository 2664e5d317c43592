package com.melrorio.android.iotconsole.setup

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitForText
import com.melrorio.android.iotconsole.screenText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.BleDeviceStandIn
import stubs.server.DeviceStandIn

/** Job 5: the step-by-step diagnose page (authed/diagnose-device2), opened by the app's launch link. */
@RunWith(RobolectricTestRunner::class)
class DiagnoseDeviceStepTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val compose = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(Intent(app, MainActivity::class.java).setData(Uri.parse("authed/diagnose-device2")))
    ) { rule -> var activity: MainActivity? = null; rule.scenario.onActivity { activity = it }; activity!! }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    @Test
    fun scanConnectAndSendShowTheDevicesReplyInTheConsole() {
        val device = DeviceStandIn("STEP00001", "melrorio-ws1")
        val ble = BleDeviceStandIn(device, name = "MelroRio-STEP00001").start()
        grantBluetooth()
        compose.signIn()
        // The app follows its launch link only if sign-in ends within 10 s of the start; a slow
        // start gets a second chance as a recreated activity (already signed in).
        if (runCatching { compose.waitForText("Type to filter long board", 5_000) }.isFailure) compose.activityRule.scenario.recreate()
        compose.waitForText("Type to filter long board", 20_000)
        compose.onNode(hasSetTextAction()).performTextReplacement("STEP00001")
        compose.tap("Diagnose")
        // Connected, services discovered, notifications on.
        // (Idling lets the main looper deliver the Bluetooth callbacks.)
        compose.waitUntil(20_000) { compose.waitForIdle(); ble.subscribed }
        compose.tap("Send")
        // The page sends a bare line end; the device answers that it could not read a command. The
        // page asks for no larger MTU, so the reply comes in 20-byte notifications, a line each.
        val reply = "\"code\":\"${DeviceStandIn.DATA_ERROR}\""
        compose.waitUntil(20_000) { compose.screenText().replace("\n", "").contains(reply) }
        assertEquals(listOf(""), device.received)

        compose.tap("OK, copy to Clipboard")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.replace("\n", "").contains(reply))
    }
}
