package com.melrorio.android.iotconsole.start

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.services.UbiLocalStorageService.LocalStorageKey
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 6 job 2: the server region, from the list or a custom server, is stored and used for calls. */
@RunWith(RobolectricTestRunner::class)
class RegionTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    private fun stored(key: LocalStorageKey) = UbiLocalStorageService.singleton.getString(key)

    /** Clicks through the node's click action (touches can go to a dialog window that is closing). */
    private fun clickText(text: String) =
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /** Opens the region list from the login screen's region link (labelled with the current region). */
    private fun openRegions(currentLabel: String) {
        compose.waitForText(currentLabel)
        clickText(currentLabel)
        // The sheet's list (the login screen itself has no scrolling list).
        compose.waitFor(hasScrollToNodeAction())
    }

    private fun enterCustomServer(currentLabel: String, url: String) {
        openRegions(currentLabel)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Enter a custom server"))
        clickText("Enter a custom server")
        compose.waitForText("Enter the address of your server.")
        compose.onNode(hasSetTextAction() and hasTestTag("LoginUi_username").not() and hasTestTag("LoginUi_password").not())
            .performTextReplacement(url)
        clickText("Submit")
    }

    @Test
    fun aRegionFromTheListOrACustomServerIsStoredAndUsed() {
        val context = compose.activity
        // The stand-in setup starts on a custom server; pick China from the list.
        openRegions("Custom server")
        clickText("iot-cn.example")
        compose.waitUntil(10_000) { stored(LocalStorageKey.SERVER) == "cn" }
        compose.waitForText("iot-cn.example")
        assertTrue(UbiServer.current(context).makeServiceUrl("channels").startsWith(UbiServer.china.endPoint))

        // An invalid URL is refused and leaves the choice as it was.
        enterCustomServer("iot-cn.example", "not a url")
        compose.waitForText("[6026] Invalid input")
        clickText("OK")
        // The region sheet closes once the error is dismissed.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Enter a custom server")).fetchSemanticsNodes().isEmpty() }
        assertEquals("cn", stored(LocalStorageKey.SERVER))

        // A custom server (the stand-in by another name; a trailing slash is dropped) is stored, and sign-in goes to it.
        val url = TestStandIns.standIns.baseUrl.replace("127.0.0.1", "localhost")
        enterCustomServer("iot-cn.example", "$url/")
        compose.waitUntil(10_000) { stored(LocalStorageKey.SERVER) == UbiServer.SERVER_CUSTOM_KEY }
        assertEquals(url, stored(LocalStorageKey.SERVER_CUSTOM_ENDPOINT))
        compose.waitForText(url)
        compose.signIn()
    }
}
