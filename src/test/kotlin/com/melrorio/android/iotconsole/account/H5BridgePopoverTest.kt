/*
 * Exercises the H5 bridge's popover actions from a portal H5 page. A posted PopoverPage shows its
 * URL in a web sheet dialog, and a PushTopUp shows the payment module's recharge page there.
 * sheetUrl finds the loaded URL by walking the WebViews of showing dialogs through Robolectric
 * shadows. closeSheetAndGetReply requires that no reply came while the sheet was open, then closes
 * the sheet by the icon beside its title and returns the single reply. A reply before closing, or
 * more than one reply, fails the test.
 */
package com.melrorio.android.iotconsole.account

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.gson.JsonParser
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.waitForText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The H5 bridge's popover actions: PopoverPage shows its page in the web sheet and answers once the sheet
 * is closed; PushTopUp (outside China) shows the server's recharge page the same way and answers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class], instrumentedPackages = ["androidx.webkit"])
class H5BridgePopoverTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    /** The URL the web sheet (a dialog window) loaded. */
    private fun sheetUrl(): String? =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { webViews(it.window!!.decorView) }
            .firstNotNullOfOrNull { shadowOf(it).lastLoadedUrl }

    private fun closeSheetAndGetReply(title: String, port: PagePort): JSONObject {
        // An empty reply list here shows the answer waits for the sheet to close.
        assertTrue(port.replies.isEmpty())
        compose.clickIconBeside(title)
        compose.waitUntil(10_000) { port.replies.isNotEmpty() }
        return port.replies.single()
    }

    @Test
    fun popoverPageAndTopUpShowTheirPageInTheSheetAndAnswerWhenItCloses() {
        // This JVM's stand-in offers a payment module (this test class runs in its own JVM).
        synchronized(TestStandIns.standIns.store) {
            // A Payment module is added to the server's modules config before the page opens; the
            // top-up sheet's URL later starts with this entry.
            TestStandIns.standIns.store.config.getAsJsonObject("files").getAsJsonObject("configs/extended-modules/modules.json")
                .getAsJsonObject("modules").add("Payment", JsonParser.parseString(
                    """[{"id": "payment", "label": "Module.Payment", "entry": "https://h5.example/h5-payment/", "index": 4, "icon": "", "customRegionAccess": true}]"""))
        }
        // The portal page is opened only after the config change, so it sees the added module.
        compose.openPortalH5Page()

        val popover = postToBridge("""{"action":"PopoverPage","title":"Terms","url":"https://h5.example/terms.html"}""")
        compose.waitForText("Terms")
        // The sheet must load exactly the posted URL, with nothing appended.
        compose.waitUntil(10_000) { sheetUrl() == "https://h5.example/terms.html" }
        val reply = closeSheetAndGetReply("Terms", popover)
        assertEquals(JSONObject.NULL, reply.get("response"))
        assertTrue(reply.getLong("timestamp") > 0)

        val topUp = postToBridge("""{"action":"PushTopUp"}""")
        compose.waitForText("MelroRio")
        // The recharge URL is the module entry followed by a query, and it must end with the
        // #/recharge fragment.
        compose.waitUntil(10_000) { sheetUrl()?.startsWith("https://h5.example/h5-payment/?") == true }
        assertTrue(sheetUrl()!!.endsWith("#/recharge"))
        assertEquals(JSONObject.NULL, closeSheetAndGetReply("MelroRio", topUp).get("response"))
    }
}
