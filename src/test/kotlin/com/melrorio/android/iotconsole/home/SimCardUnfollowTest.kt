/*
 * Checks that a SIM card owned by another account, but followed by the signed-in one, is
 * unfollowed rather than deleted. The test adds such a card to the store, signs in, and reaches My
 * SIM cards through the module grid. It then long-presses the card, takes the top row of the popup
 * and confirms. It waits for the follower list in the store to empty and for the card to leave the
 * screen, then checks that the owner is unchanged.
 */
package com.melrorio.android.iotconsole.home

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.obj
import stubs.server.str

/** Issue 7 job 6: a card the account follows (another account owns it) is unfollowed, not deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class SimCardUnfollowTest {
    /**
     * Wrapped by AppSetupRule in the chain below, so app setup runs before MainActivity starts.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    /**
     * A getter, so each use reads the current store from TestStandIns.
     */
    private val store get() = TestStandIns.standIns.store

    /**
     * A fetched node is a snapshot that cannot be clicked directly, so it is found again by its
     * semantics id and clicked.
     */
    private fun clickNode(node: SemanticsNode) =
        compose.onAllNodes(SemanticsMatcher("id ${node.id}") { it.id == node.id }).onFirst().performClick()

    /**
     * The card's owner is 1003 and its only follower is 1001, so for the signed-in account the
     * menu offers unfollow.
     */
    @Test
    fun followedCardIsUnfollowedAfterConfirm() {
        // The card is added under the store lock, the same lock the app-side reads use.
        synchronized(store) {
            store.table("sims").add(obj("ICCID" to "8944000000000000993", "user_id" to "1003", "followers" to listOf("1001"), "channel_id" to "",
                "name" to "Followed SIM", "note" to "", "carrier" to "global", "dataUsage" to 0, "expire_date" to "2099-01-01T00:00:00Z",
                "rate_plan_id" to 1, "rate_plan_name" to "1 GB / year", "status" to "active", "totalDataVolume" to 1024, "shared" to true,
                "updated_at" to store.now()))
        }
        // Waiting for Greenhouse shows the Home list has loaded before the grid is opened.
        compose.signIn()
        compose.waitForText("Greenhouse")
        // The module grid: the current item's label, then "My SIM cards".
        clickNode(compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasTestTag("UbiHomeUi"))).fetchSemanticsNodes()
            .minBy { it.boundsInRoot.top * 10_000 + it.boundsInRoot.left })
        // The module grid opens as a dialog; the wait makes sure "My SIM cards" is there before it
        // is clicked.
        compose.waitFor(hasText("My SIM cards") and hasAnyAncestor(isDialog()))
        compose.onNode(hasText("My SIM cards") and hasAnyAncestor(isDialog())).performClick()
        // The followed card shows in the list even though another account owns it.
        compose.waitForText("Followed SIM")

        // Long press: the card is not the account's, so the menu offers unfollow; confirm.
        compose.onNodeWithText("Followed SIM").performTouchInput { longClick() }
        // Waits for the long-press popup before its rows are queried.
        compose.waitFor(hasAnyAncestor(isPopup()) and hasClickAction())
        // Rows under 60 dp drop the tall card in the popup; the topmost short row is the unfollow
        // action here.
        compose.onAllNodes(hasAnyAncestor(isPopup()) and hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.height < 60 * compose.density.density }.minBy { it.boundsInRoot.top }.let(::clickNode)
        // Waits for the Ok button of the confirmation dialog, then taps it.
        compose.waitFor(hasTestTag("Ok"))
        compose.onNode(hasTestTag("Ok")).performClick()
        // Unfollowing should empty this card's followers array in the store; the wait allows 15 s
        // for the request.
        compose.waitUntil(15_000) {
            synchronized(store) { store.table("sims").first { it.str("ICCID") == "8944000000000000993" }.getAsJsonArray("followers").size() == 0 }
        }
        // The card must also leave the list, checked on the unmerged tree so text inside the card
        // is found.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Followed SIM"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        // The owner keeps the card.
        assertEquals("1003", synchronized(store) { store.table("sims").first { it.str("ICCID") == "8944000000000000993" }.str("user_id") })
    }
}
