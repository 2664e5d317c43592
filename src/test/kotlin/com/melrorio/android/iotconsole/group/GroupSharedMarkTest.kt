/*
 * Signs in as "friend", who receives the seeded "Farm" group, and opens it from Shared groups. It
 * checks that the page shows the group's channels but has no Sharing tab and only one clickable
 * node in the top bar. Nothing is added to or removed from the store; the test relies entirely on
 * the seed data.
 */
package com.melrorio.android.iotconsole.group

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.screenText
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 13 job 2, the mark: a group shared with me opens with its shared-access mark: its channels, no Sharing tab, no channel editing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class GroupSharedMarkTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose).around(object : TestWatcher() {
        override fun failed(e: Throwable?, description: Description?) { println("SCREEN AT FAILURE:\n" + compose.screenText()) }
    })

    @Test
    fun sharedGroupOpensWithItsMark() {
        compose.signIn("friend", "friend1234")                                  // seed: demo shares "Farm" with friend
        compose.waitForText("Friend's meter")
        compose.openHomeItem("Shared groups")
        compose.waitForText("Farm")
        compose.onAllNodes(hasText("Farm")).onFirst().performClick()
        compose.waitForText("Pump relay")
        // Both a channel name and the group's title must be on screen.
        assertTrue(compose.screenText(), compose.shown("Greenhouse") && compose.shown("Farm"))
        assertFalse(compose.screenText(), compose.shown("Sharing"))
        // Any clickable node whose top lies within the first 56 dp counts as a top-bar button.
        val barBottom = with(compose.density) { 56.dp.toPx() }
        // The unmerged tree counts nested clickable nodes separately instead of folding them into
        // one.
        val barButtons = compose.onAllNodes(androidx.compose.ui.test.hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top < barBottom }
        // Exactly one node passes the filter, so an edit action beside the back button would make
        // this fail.
        assertTrue("only the back button: $barButtons", barButtons.size == 1)
    }
}
