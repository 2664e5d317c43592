package com.melrorio.android.iotconsole.group

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.screenText
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.str

/** Issue 13 job 1, rename: the renamed group's page opens under its new name (the name travels in the page's route). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class GroupRenameTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose).around(object : TestWatcher() {
        override fun failed(e: Throwable?, description: Description?) { println("SCREEN AT FAILURE:\n" + compose.screenText()) }
    })

    @Test
    fun renamedGroupOpensUnderItsNewNameEvenWithASlash() {
        val id = addGroup("Rename probe", listOf("2004"))
        try {
            compose.signIn()
            compose.waitForText("Greenhouse")
            compose.openHomeItem("My groups")
            compose.waitForText("Rename probe")
            // A long press opens a popup holding the group's actions.
            compose.onAllNodes(hasText("Rename probe")).onFirst().performTouchInput { longClick() }
            compose.waitFor(hasAnyAncestor(isPopup()) and hasClickAction())
            // The edit action is taken as the topmost clickable node in the popup shorter than 60
            // dp; multiplying by density turns 60 dp into pixels.
            val pencil = compose.onAllNodes(hasAnyAncestor(isPopup()) and hasClickAction()).fetchSemanticsNodes()
                .filter { it.boundsInRoot.height < 60 * compose.density.density }.minBy { it.boundsInRoot.top }
            // clickNode finds the node again by its semantics id, since a fetched SemanticsNode
            // cannot be clicked directly.
            compose.clickNode(pencil)
            compose.waitFor(hasSetTextAction() and hasAnyAncestor(isDialog()))
            // Replacing the text drops the old name rather than appending to it.
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Shed/North")
            compose.onNode(hasText("Submit") and hasClickAction()).performClick()
            compose.waitForText("Shed/North")
            assertEquals("Shed/North", synchronized(store) { store.find("groups", "group_id", id)!!.str("group_name") })
            compose.onAllNodes(hasText("Shed/North")).onFirst().performClick()
            compose.waitForText("Cold room")                                  // the group's page
            // "Farm", another group in the list, disappearing shows the app has left My groups.
            compose.waitUntil(10_000) { !compose.shown("Farm") }              // My Groups has gone
            // The screen text is the failure message.
            assertTrue(compose.screenText(), compose.shown("Shed/North"))     // the page is titled with the new name
        } finally {
            removeGroup(id)
        }
    }
}
