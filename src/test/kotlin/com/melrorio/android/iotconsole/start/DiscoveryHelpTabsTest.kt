package com.melrorio.android.iotconsole.start

import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.account.webViews
import com.melrorio.android.iotconsole.push.ChinaRegionOnStandIn
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Issue 6 job 6 (rest): on a built-in region (China here) the shell has Discovery and Help tabs, and each loads
 * its web page from the region's portal, signed with the account's token (Robolectric's WebView keeps the URL).
 */
@RunWith(RobolectricTestRunner::class)
class DiscoveryHelpTabsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(ChinaRegionOnStandIn()).around(compose)

    /** The page the tab's web view loaded, once it has loaded one with [path]. */
    private fun loadedPage(path: String): Uri {
        var page: Uri? = null
        compose.waitUntil(30_000) {
            page = webViews(compose.activity.window.decorView).mapNotNull { shadowOf(it).lastLoadedUrl }
                .map(Uri::parse).firstOrNull { it.path.orEmpty() == path }
            page != null
        }
        return page!!
    }

    private fun assertPortalPage(page: Uri) {
        assertEquals("https://www.iot-cn.example", "${page.scheme}://${page.host}")
        assertEquals(UbiAuthService.shared().token, page.getQueryParameter("token_id"))
        assertEquals("app", page.getQueryParameter("platform"))
    }

    @Test
    fun discoveryAndHelpTabsLoadTheirPortalPages() {
        compose.signIn()

        compose.onNodeWithTag("UbiNavTabs_Discover").performClick()
        assertPortalPage(loadedPage(""))

        // Help opens on News; its Help tab loads the help page. The China region offers no Ticket tab.
        compose.onNodeWithTag("UbiNavTabs_Help").performClick()
        compose.waitForText("News")
        assertPortalPage(loadedPage("/app-h5-products"))
        assertTrue(compose.onAllNodes(hasText("Tickets")).fetchSemanticsNodes().isEmpty())
        compose.onAllNodes(hasText("Help") and hasClickAction() and !hasTestTag("UbiNavTabs_Help")).onFirst().performClick()
        assertPortalPage(loadedPage("/app-h5-help"))
    }
}
