/*
 * Checks that an account a group was shared with can remove that sharing from its shared groups
 * list. The test creates a group, shares it, and signs in as the receiving account. It opens
 * Shared groups, long-presses the group, taps the removal row in the popup and confirms. It then
 * checks that the group leaves the list, that the store holds no shares for its id, and that
 * another shared group still shows. The group is deleted in a finally block, so it is cleaned up
 * whether the assertions pass or fail.
 */
package com.melrorio.android.iotconsole.group

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTouchInput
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

/** Issue 7 job 5: a group shared with me is dropped from the groups list (its sharing removed) after confirm. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class OthersGroupsRemoveSharingTest {
    /**
     * Built before the chain below and not annotated itself, so it runs only as the chain's middle
     * link.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Order matters: AppSetupRule wraps the activity rule, so its setup runs before MainActivity
     * starts, and the watcher runs innermost, while the screen is still there to read.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose).around(object : TestWatcher() {
        // Prints the current screen text only when the test fails; a passing run prints nothing.
        override fun failed(e: Throwable?, description: Description?) { println("SCREEN AT FAILURE:\n" + compose.screenText()) }
    })

    @Test
    fun sharedGroupsSharingIsRemovedFromTheGroupsList() {
        // The returned id ties the share, the share check and the final removal to this one group.
        val id = addGroup("Unshare probe", listOf("2004"))
        addGroupShare(id)                                                       // demo shares it with friend
        // Everything after the group is created sits in try, so the finally block removes the
        // group even if sign-in or a wait times out.
        try {
            compose.signIn("friend", "friend1234")
            compose.waitForText("Friend's meter")
            compose.openHomeItem("Shared groups")
            compose.waitForText("Unshare probe")
            // Takes the first match because the group's name may appear in more than one node of
            // the card.
            compose.onAllNodes(hasText("Unshare probe")).onFirst().performTouchInput { longClick() }
            // Waits for any clickable node inside a popup, which shows the long-press menu is open
            // before its rows are queried.
            compose.waitFor(hasAnyAncestor(isPopup()) and hasClickAction())
            // A shared group's popup holds one 48 dp row (the removal) over the card: tap the row (drawn last).
            compose.onAllNodes(hasAnyAncestor(isPopup()) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
            // The confirmation text names the group, which shows the removal row, and not the
            // card, was the one tapped.
            compose.waitForText("Remove the sharing with Unshare probe?")
            compose.confirm()
            // Waits up to 30 s for the name to disappear from the list before the store is
            // checked.
            compose.waitUntil(30_000) { !compose.shown("Unshare probe") }
            // An empty list means no share for this group id is left in the store, not just that
            // the row is hidden.
            assertEquals(emptyList<String>(), groupShares(id))
            compose.waitForText("Farm")                                         // the other shared group stays
        } finally {
            // Deletes the created group so a later run starts without it.
            removeGroup(id)
        }
    }
}
