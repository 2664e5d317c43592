package com.melrorio.android.iotconsole.account

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.google.gson.JsonObject
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitForText
import stubs.server.str

/** An account of its own on the stand-in (a copy of the seeded demo account under a new id and name), for a test that changes it. */
class TestAccount(val userId: String, val username: String, val password: String = "pass1234") {
    val record: JsonObject get() = synchronized(TestStandIns.standIns.store) { TestStandIns.standIns.store.account(userId)!! }

    companion object {
        fun create(): TestAccount = synchronized(TestStandIns.standIns.store) {
            val store = TestStandIns.standIns.store
            val uid = store.newId()
            val account = store.account("1001")!!.deepCopy().apply {
                addProperty("user_id", uid)
                addProperty("username", "user$uid")
                addProperty("email", "user$uid@example.com")
                addProperty("password", "pass1234")
                getAsJsonObject("user_plan").addProperty("user_id", uid)
            }
            store.table("accounts").add(account)
            TestAccount(uid, account.str("username")!!)
        }
    }
}

/** Signs [account] in and opens the Me tab. */
fun ComposeTestRule.openMeTab(account: TestAccount) {
    signIn(account.username, account.password)
    onNodeWithTag("UbiNavTabs_Me").performClick()
    waitForText("Sign out")
}

/**
 * Clicks the unlabelled icon button that sits on the same line as [text], on its right (or left):
 * the app's panels draw their close/submit/menu icons without a content description.
 */
fun ComposeTestRule.clickIconBeside(text: String, right: Boolean = true) {
    waitForText(text)
    val anchor = onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().last().boundsInRoot
    val target = onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes()
        .filter { it.boundsInRoot.center.y in anchor.top..anchor.bottom }
        .filter { if (right) it.boundsInRoot.left >= anchor.right else it.boundsInRoot.right <= anchor.left }
        .minByOrNull { if (right) it.boundsInRoot.left - anchor.right else anchor.left - it.boundsInRoot.right }
        ?: error("No icon button beside \"$text\"")
    // Through the click action: a dialog that has just closed can still take injected touches.
    onAllNodes(hasClickAction(), useUnmergedTree = true).filter(SemanticsMatcher("id ${target.id}") { it.id == target.id })
        .onFirst().performSemanticsAction(SemanticsActions.OnClick)
}
