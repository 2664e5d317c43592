/*
 * Gives tests a private gateway row (newGateway) and a read of a gateway's hub entry keys
 * (hubEntries), both done under the store lock. The test builds two gateways, attaches an entry to
 * the first through the page menu by typing its code by hand, and then migrates it. It checks the
 * store at each step: first that the entry's key is on the first gateway, then that the key has
 * moved to the second one.
 */
package com.melrorio.android.iotconsole.channel

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import com.google.gson.JsonObject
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
import stubs.server.str

/** A gateway of the demo account for one test alone. */
internal fun newGateway(name: String): String = synchronized(TestStandIns.standIns.store) {
    // Runs inside synchronized(store), so the id taken and the row added happen with no other
    // access in between.
    val store = TestStandIns.standIns.store
    // A new id for each call, so each test's gateway and serials are its own and tests sharing one
    // server don't collide.
    val id = store.newId()
    // hub_entries starts as an empty object, so hubEntries returns an empty list rather than null,
    // and attaching has an object to add to.
    store.table("channels").add(obj("channel_id" to id, "user_id" to "1001", "name" to name, "product_id" to "melrorio-gw1-24f",
        "serial" to "GW1T$id", "full_serial" to "GW1T$id-01", "timezone" to "Europe/London", "net" to "1", "activated_at" to store.now(),
        "created_at" to store.now(), "field1" to "Signal", "hub_entries" to JsonObject()))
    // The new gateway's channel_id, returned as the block's value.
    id
}

/** The channel ids in [hub]'s hub entries, as the stand-in holds them. */
internal fun hubEntries(hub: String) = TestStandIns.standIns.store.let { store ->
    synchronized(store) { store.find("channels", "channel_id", hub)?.getAsJsonObject("hub_entries")?.keySet()?.toList() ?: emptyList() }
}

/** Gateway menu (issue 8 job 7): attach a hub entry by its QR code; migrate channels to another gateway. */
@RunWith(RobolectricTestRunner::class)
class ChannelMenuTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    private val store get() = TestStandIns.standIns.store

    @Test
    fun attachesAnEntryByQrCodeAndMigratesItToAnotherGateway() {
        // Two gateways: the first is the source of the migration and the second its target.
        val from = newGateway("Hub probe A")
        val to = newGateway("Hub probe B")
        compose.signIn()
        compose.waitForText("Pump relay")
        compose.click("My channels")
        compose.click("My gateways")
        compose.waitForText("Barn gateway")
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Hub probe A"))
        compose.click("Hub probe A")
        compose.waitForText("Settings")
        compose.clickTopBarAction()
        compose.press("Attach entry")
        compose.press("Enter manually")
        compose.typeIntoLast("WS1PT$from melrorio-ws1pl")
        compose.press("Submit")
        compose.waitUntilShown { hubEntries(from).contains("WS1PT$from") }
        // The page reloads with the entry, rebuilding its menu: a tap before that may open a menu about to be replaced.
        compose.waitForText("WS1PT$from")

        compose.clickTopBarAction()
        compose.press("Migrate entries")
        // Attaching created a channel row with that serial; its id is read so that the migrate
        // list's "#id" row can be tapped.
        val child = synchronized(store) { store.find("channels", "serial", "WS1PT$from")!!.str("channel_id")!! }
        compose.press("#$child")
        compose.press("Next")
        compose.press("Hub probe B")
        compose.press("Submit")
        compose.press("Confirm")
        // Both sides are checked in one wait: the target holds exactly that one key and the source
        // holds none.
        compose.waitUntilShown { hubEntries(to) == listOf("WS1PT$from") && hubEntries(from).isEmpty() }
    }
}
