package com.melrorio.android.iotconsole.account

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The H5 page (authed/view-h5-page/{id}/{type}): loads, goes back in its history, closes; its bridge answers the page. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class], instrumentedPackages = ["androidx.webkit"])
class H5PageTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    @Test
    fun theH5PageLoadsGoesBackClosesAndItsBridgeAnswersAPrompt() {
        val title = compose.openPortalH5Page()
        assertEquals("Help center", title)                                 // labelled from the module's localized file
        val webView = ShadowWebViewCompat.registrations.last().webView
        compose.waitForText(title)
        val entry = shadowOf(webView).lastLoadedUrl
        assertTrue(entry, entry.contains("h5/help/index.html"))

        // The page asks for a text (Prompt); the user's answer goes back to it.
        val port = postToBridge("""{"action":"Prompt","title":"Device name","message":"Name it","value":"Old"}""")
        compose.waitForText("Name it")
        compose.onNode(hasSetTextAction()).performTextReplacement("Porch")
        compose.onNodeWithText("Submit").performClick()
        compose.waitUntil(10_000) { port.replies.isNotEmpty() }
        assertEquals("Porch", port.replies.single().getString("response"))
        assertTrue(port.replies.single().getLong("timestamp") > 0)

        // A link inside the page: the engine loads it and reports the history change; back returns.
        val link = entry.substringBefore("index.html") + "faq.html"
        compose.runOnUiThread {
            webView.loadUrl(link)
            webView.engineLoaded(link)
        }
        compose.clickIconBeside(title, right = false)
        // The page steps back through a task posted to the WebView.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitUntil(10_000) { shadowOf(webView).goBackInvocations == 1 }

        // Close leaves the page.
        compose.clickIconBeside(title)
        compose.waitFor(hasTestTag("AuthedUi"))
    }

    @Test
    fun aMalformedPageMessageLeavesThePageWorking() {
        val title = compose.openPortalH5Page()
        compose.waitForText(title)
        postToBridge("not json")
        postToBridge("""{"action":"Prompt","title":"Device name","message":"Name it","value":"Old"}""")
        compose.waitForText("Name it")
    }
}
