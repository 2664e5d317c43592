package com.melrorio.android.iotconsole.group

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.screenText
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 13 job 2: the group page's Sharing tab shares the group with an account found by search, and removes the sharing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class GroupSharingTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose).around(object : TestWatcher() {
        override fun failed(e: Throwable?, description: Description?) { println("SCREEN AT FAILURE:\n" + compose.screenText()) }
    })

    @Test
    fun groupPageSharesTheGroupWithAnAccountAndRemovesTheSharing() {
        val id = addGroup("Share probe", listOf("2001"))
        try {
            compose.signIn()
            compose.waitForText("Greenhouse")
            compose.openHomeItem("My groups")
            compose.waitForText("Share probe")
            compose.onAllNodes(hasText("Share probe")).onFirst().performClick()
            compose.waitForText("Greenhouse")
            // Opens the Sharing tab, which is a clickable node labelled "Sharing".
            compose.onAllNodes(hasText("Sharing") and hasClickAction()).onFirst().performClick()
            // "No data" marks the empty list before any sharing exists.
            compose.waitForText("No data")
            // The same top-bar action used for channels on the group page starts a new sharing on
            // this tab.
            compose.clickGroupPageAction()                                       // add a sharing
            compose.waitFor(hasSetTextAction() and hasAnyAncestor(isDialog()))
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("friend")
            // After typing, the text field also holds "friend", so excluding nodes with a set-text
            // action leaves only the search result.
            val found = hasText("friend") and hasClickAction() and !hasSetTextAction() and hasAnyAncestor(isDialog())
            // The search answer arrives asynchronously, so the test waits up to 30 s for a result
            // node.
            compose.waitUntil(30_000) { compose.onAllNodes(found).fetchSemanticsNodes().isNotEmpty() }   // the search's answer
            // OnClick runs the node's click action directly instead of injecting a touch.
            compose.onNode(found).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("Share with friend?")
            compose.confirm()
            compose.waitForText("Shared with")
            // The store now holds one share for the group, to "1003".
            assertEquals(listOf("1003"), groupShares(id))
            compose.waitForText("friend")

            // Tapping the shared account's row opens a popup that holds Remove.
            compose.onAllNodes(hasText("friend") and hasClickAction()).onFirst().performClick()
            compose.waitFor(hasText("Remove") and hasAnyAncestor(isPopup()))
            compose.onNode(hasText("Remove") and hasAnyAncestor(isPopup())).performClick()
            compose.waitForText("Remove the sharing with friend?")
            compose.confirm()
            compose.waitForText("No data")
            // Removing the sharing deletes its store record and returns the list to "No data".
            assertEquals(emptyList<String>(), groupShares(id))
        } finally {
            removeGroup(id)
        }
    }
}
