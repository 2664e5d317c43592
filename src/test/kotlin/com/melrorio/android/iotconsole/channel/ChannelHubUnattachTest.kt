/*
 * Puts a fresh channel into a fresh gateway's hub entries directly in the shared store, then opens
 * that gateway from My gateways and works the entry row's long-press options. The row's option
 * buttons are found by diffing clickable node ids before and after the press. The test passes once
 * the store shows the hub with no entries.
 */
package com.melrorio.android.iotconsole.channel

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.obj

/** Inside a parent hub (issue 7 job 3): a sub-channel's options unattach it from the hub (hub_entries/remove). */
@RunWith(RobolectricTestRunner::class)
class ChannelHubUnattachTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    private val store get() = TestStandIns.standIns.store

    @Test
    fun aSubChannelIsUnattachedFromItsHub() {
        val hub = newGateway("Hub probe C")
        val child = newChannel("Probe entry")
        // Both edits are made under the store lock so that the app never reads the gateway with
        // only half of them; the entry key matches the serial stored inside it.
        synchronized(store) {
            store.find("channels", "channel_id", child)!!.addProperty("product_id", "melrorio-ws1pl")
            store.find("channels", "channel_id", hub)!!.getAsJsonObject("hub_entries").add("WS1T$child",
                obj("serial" to "WS1T$child", "product_id" to "melrorio-ws1pl", "channel_id" to child, "channel_name" to "Probe entry"))
        }
        compose.signIn()
        compose.waitForText("Pump relay")
        compose.click("My channels")
        compose.click("My gateways")
        compose.waitForText("Barn gateway")
        // Scrolls the first scrollable container to the new hub's row before tapping it, since the
        // gateway list only holds rows that are reached.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Hub probe C"))
        compose.click("Hub probe C")
        compose.waitForText("Settings")
        compose.waitForText("Probe entry")

        // A long press opens the row's options: the trash (first) unattaches the entry once confirmed.
        val before = compose.onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes().map { it.id }.toSet()
        compose.onAllNodes(hasText("Probe entry"), useUnmergedTree = true).onFirst().performTouchInput { longClick() }
        // Waits until the press has added at least three clickable nodes, so the index taken below
        // exists.
        compose.waitUntilShown { compose.onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes().count { it.id !in before } >= 3 }
        val nodes = compose.onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes()
        // Clicks the node right after the first new one in the current tree order: if the new
        // nodes sit at positions 12, 13 and 14, position 13 is clicked.
        compose.onAllNodes(hasClickAction(), useUnmergedTree = true)[nodes.indexOfFirst { it.id !in before } + 1].performClick()
        compose.press("Confirm")
        // hubEntries lists the hub's entry keys, so an empty list means the entry was removed from
        // the store.
        compose.waitUntilShown { hubEntries(hub).isEmpty() }
    }
}
