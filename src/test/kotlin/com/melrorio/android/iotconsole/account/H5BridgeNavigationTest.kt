package com.melrorio.android.iotconsole.account

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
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

/** The H5 bridge's page actions: PushPage opens the page's URL as a new H5 page, Dismiss closes the page; both answer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class], instrumentedPackages = ["androidx.webkit"])
class H5BridgeNavigationTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    private fun assertNullReply(port: PagePort) {
        compose.waitUntil(10_000) { port.replies.isNotEmpty() }
        assertEquals(JSONObject.NULL, port.replies.single().get("response"))
        assertTrue(port.replies.single().getLong("timestamp") > 0)
    }

    @Test
    fun pushPageOpensTheUrlAsAnH5PageAndDismissClosesIt() {
        val title = compose.openPortalH5Page()
        val pages = ShadowWebViewCompat.registrations.size

        // The URL (with a query of its own) becomes an H5 page route, not a route of its own.
        val push = postToBridge("""{"action":"PushPage","title":"Next page","url":"https://h5.example/next.html?x=1"}""")
        assertNullReply(push)
        compose.waitForText("Next page")
        compose.waitUntil(10_000) {
            ShadowWebViewCompat.registrations.size > pages &&
                shadowOf(ShadowWebViewCompat.registrations.last().webView).lastLoadedUrl != null
        }
        val loaded = shadowOf(ShadowWebViewCompat.registrations.last().webView).lastLoadedUrl
        assertTrue(loaded, loaded.startsWith("https://h5.example/next.html?x=1&"))

        // The new page asks to close: the app returns to the page beneath.
        val dismiss = postToBridge("""{"action":"Dismiss"}""")
        assertNullReply(dismiss)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Next page")).fetchSemanticsNodes().isEmpty() }
        compose.waitForText(title)
    }
}
