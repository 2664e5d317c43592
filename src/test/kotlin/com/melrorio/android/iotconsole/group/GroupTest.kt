package com.melrorio.android.iotconsole.group

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.google.gson.JsonArray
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
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.obj

/** The group page and the SIM card page (issue 13), opened from Home against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class GroupTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose).around(object : TestWatcher() {
        override fun failed(e: Throwable?, description: Description?) { println("SCREEN AT FAILURE:\n" + compose.screenText()) }
    })

    private val store get() = TestStandIns.standIns.store

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    private fun clickNode(node: SemanticsNode) =
        compose.onAllNodes(SemanticsMatcher("id ${node.id}") { it.id == node.id }).onFirst().performClick()

    /** Home's item grid: tap the current item's label, then [label] in the grid. */
    private fun openHomeItem(label: String) {
        clickNode(compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasTestTag("UbiHomeUi"))).fetchSemanticsNodes()
            .minBy { it.boundsInRoot.top * 10_000 + it.boundsInRoot.left })
        compose.waitFor(hasText(label) and hasAnyAncestor(isDialog()))
        compose.onNode(hasText(label) and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun groupPageShowsTheGroupsNameAndChannels() {
        val id = synchronized(store) {
            store.newId().also { store.table("groups").add(obj("group_id" to it, "user_id" to "1001", "group_name" to "Probe group",
                "channels" to JsonArray().apply { add("2004"); add("2001") })) }
        }
        try {
            compose.signIn()
            compose.waitForText("Greenhouse")
            openHomeItem("My groups")
            compose.waitForText("Probe group")
            click("Probe group")
            compose.waitForText("Cold room")
            val screen = compose.screenText()
            assertTrue(screen, screen.contains("Probe group") && screen.contains("Greenhouse") && !screen.contains("Pump relay"))
        } finally {
            synchronized(store) { store.table("groups").removeIf { it.get("group_id").asString == id } }
        }
    }

    @Test
    fun simCardPageShowsTheCardAndItsUsage() {
        // Traffic of the card's channel today: a feed in (its size is logged by the stand-in).
        TestStandIns.standIns.addFeed("2002", mapOf("field1" to 1))
        compose.signIn()
        compose.waitForText("Greenhouse")
        openHomeItem("My SIM cards")
        compose.waitForText("Relay SIM")
        click("Relay SIM")
        compose.waitForText("1 GB / year")                                   // the card's own fields
        assertTrue(compose.screenText().contains("Global"))                 // the carrier platform's
        assertTrue(compose.screenText().contains("12.5 / 1024 MB"))
        click("Charts")
        compose.waitForText("Usage logs")
        click("Usage logs")
        compose.waitForText("Usage logs (")
        // Today's record, computed by the stand-in from the channel's traffic: what the device sent.
        compose.waitForText("Upload ")
        assertTrue(compose.screenText(), !compose.screenText().contains("Upload 0 bytes"))
    }
}
