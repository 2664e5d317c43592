/*
 * Holds two tests of the channel page plus helpers shared by the other channel tests. One test
 * checks which tabs a channel and a gateway show; the other checks a channel shared with the
 * account. newChannel writes a private channel and one feed into the shared store under its lock.
 * waitUntilShown is the 30-second wait that the other helpers build on. openFromHome, openTab and
 * click each wait for or scroll to their node before clicking.
 */
package com.melrorio.android.iotconsole.channel

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.screenText
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.obj

/** The channel page (issue 8): opened from Home, its tabs and their jobs against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ChannelPageTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    private val store get() = TestStandIns.standIns.store

    /**
     * Short forms of the shared extension helpers, bound to this class's rule.
     */
    private fun openFromHome(name: String) = compose.openFromHome(name)
    private fun openTab(label: String) = compose.openTab(label)
    private fun click(text: String) = compose.click(text)
    private fun waitUntil(what: () -> Boolean) = compose.waitUntilShown(what)

    @Test
    fun opensAChannelWithAllTabsAndAGatewayWithFewer() {
        compose.signIn()
        openFromHome("Greenhouse")
        compose.waitForText("WS1A000001")
        // The nine tab buttons a plain channel is expected to show, matched by content
        // description.
        val channelTabs = listOf("Glance", "Detail", "Charts", "Logs", "Rules", "Settings", "Virtual fields", "Misc", "Sharing")
        channelTabs.forEach { compose.waitFor(hasContentDescription(it)) }
        // Back from the channel page returns to Home, whose "Pump relay" row marks that it is
        // shown.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Pump relay")
        click("My channels")
        click("My gateways")
        click("Barn gateway")
        compose.waitFor(hasContentDescription("Settings"))
        // The gateway opens on its glance tab, which lists its hub's sub-channels.
        compose.waitForText("Cold room")
        // A gateway shows none of these three tabs; each is checked as an empty node list, not
        // through an assertion on a node, so a missing node counts as a pass.
        listOf("Virtual fields", "Misc", "Sharing").forEach {
            assertTrue(compose.onAllNodes(hasContentDescription(it), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun aSharedChannelShowsTheExtendedModulesThatAllowSharedAccess() {
        compose.signIn()
        click("My channels")
        click("Shared channels")
        click("Friend's meter")
        compose.waitFor(hasContentDescription("Glance"))
        compose.waitFor(hasText("Report"))
        // The Rules tab must be absent from a shared channel.
        assertTrue(compose.onAllNodes(hasContentDescription("Rules"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
    }
}

/**
 * File-private, so it doesn't clash with the class's own store property; it is read anew on each
 * access.
 */
private val store get() = TestStandIns.standIns.store

/** A channel of the demo account for one test alone (tests share one server). */
internal fun newChannel(name: String): String = synchronized(store) {
    val id = store.newId()
    store.table("channels").add(obj("channel_id" to id, "user_id" to "1001", "name" to name, "product_id" to "melrorio-ws1",
        "serial" to "WS1T$id", "full_serial" to "WS1T$id", "timezone" to "Europe/London", "net" to "1", "activated_at" to store.now(),
        "created_at" to store.now(), "field1" to "Temperature", "field2" to "Humidity"))
    // One feed with both fields, so a channel starts with data that a clear step can remove.
    store.addFeed(id, mapOf("field1" to 20.5, "field2" to 40))
    id
}

/** Waits for [what], printing the screen if it never comes. */
internal fun ComposeTestRule.waitUntilShown(what: () -> Boolean) = try { waitUntil(30_000) { what() } } catch (e: Throwable) {
    println("SCREEN:\n" + screenText()); throw e
}

/** Taps a channel in Home's list and waits for its page. */
internal fun ComposeTestRule.openFromHome(name: String) {
    waitForText("Pump relay")
    // The first scrollable container is scrolled until the named row is in it, since rows out of
    // view can't be clicked.
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(name))
    onAllNodes(hasText(name), useUnmergedTree = true).onFirst().performClick()
    // The page counts as open once a node described as "Glance" appears.
    waitFor(hasContentDescription("Glance"))
}

internal fun ComposeTestRule.openTab(label: String) {
    // Takes the first node with that description, scrolls it into view, then clicks; waitForIdle
    // lets the tab compose before the caller's next step.
    onAllNodes(hasContentDescription(label), useUnmergedTree = true).onFirst().performScrollTo().performClick()
    waitForIdle()
}

internal fun ComposeTestRule.click(text: String) {
    waitUntilShown { onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    // The last match is taken, so when a covering sheet repeats a label, its node wins over the
    // one beneath.
    val node = onAllNodes(hasText(text), useUnmergedTree = true).onLast()
    // A failed scroll, such as on a node with nothing to scroll, is ignored and the click is tried
    // anyway.
    runCatching { node.performScrollTo() }
    node.performClick()
}
