/*
 * Checks the SIM card page opened straight from its navigation route for one card, after sign-in.
 * One test adds a feed for the card's channel, then reads the plan, the carrier and the usage
 * figures, and opens the usage logs to check that today's upload is not zero. The other test
 * removes the card's two usage fields from the store, checks that the page shows N/A, and puts the
 * removed values back in finally so other tests see the card unchanged.
 */
package com.melrorio.android.iotconsole.home

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.composeRuleOpening
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.screenText
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The SIM card page (issue 13), opened by its link (UbiNavRoute.SIMCardInfo) to MainActivity after sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class SimCardPageTest {
    /**
     * The activity starts with the card's route URI, so sign-in leads straight to this card's
     * page.
     */
    private val compose = composeRuleOpening(UbiNavRoute.SIMCardInfo.uri("8944000000000000021"))

    /**
     * AppSetupRule runs before the activity rule, so setup comes first.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    /**
     * Clicks the first match, since a label such as "Usage logs" can appear both as a tab and as a
     * heading.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    @Test
    fun simCardPageShowsTheCardAndItsUsage() {
        // Traffic of the card's channel today: a feed in (its size is logged by the stand-in).
        TestStandIns.standIns.addFeed("2002", mapOf("field1" to 1))
        // The feed is added before sign-in, so the channel's traffic exists when the page first
        // loads.
        compose.signIn()
        // The plan name shows that the card's own data has arrived before anything else is
        // checked.
        compose.waitForText("1 GB / year")                                   // the card's own fields
        assertTrue(compose.screenText().contains("Global"))                 // the carrier platform's
        // The usage line is compared exactly as the page renders it.
        assertTrue(compose.screenText().contains("12.5 / 1024 MB"))
        click("Charts")
        compose.waitForText("Usage logs")
        click("Usage logs")
        // The text with an opening parenthesis appears once the log list header, with its count,
        // has loaded.
        compose.waitForText("Usage logs (")
        // Today's record, computed by the stand-in from the channel's traffic: what the device sent.
        compose.waitForText("Upload ")
        // The screen text is used as the failure message, so a failure shows what the page held.
        assertTrue(compose.screenText(), !compose.screenText().contains("Upload 0 bytes"))
    }

    @Test
    fun aCardWithoutUsageFiguresShowsNA() {
        val store = TestStandIns.standIns.store
        // Finds the card in the sims table by ICCID; !! fails the test at once if it is missing.
        val card = synchronized(store) { store.find("sims", "ICCID", "8944000000000000021")!! }
        // JsonObject.remove returns the removed values, which are kept as a pair for the restore.
        val usage = synchronized(store) { card.remove("dataUsage") to card.remove("totalDataVolume") }
        // Everything after the fields are removed sits in try, so the card is restored even when
        // the check fails.
        try {
            compose.signIn()
            compose.waitForText("1 GB / year")
            // The label and N/A on the next line show the empty-usage case.
            assertTrue(compose.screenText(), compose.screenText().contains("Data usage\nN/A"))
        } finally {
            // Puts both values back under the lock, restoring the shared card for later tests.
            synchronized(store) { card.add("dataUsage", usage.first); card.add("totalDataVolume", usage.second) }
        }
    }
}
