/*
 * Checks the Inbox against messages seeded straight into the TestStandIns store: three unread
 * messages are added for a new account, the unread counter on UbiAuthService is watched as the app
 * loads them, one message is opened and then Mark all as read is used. Each step checks both the
 * store, through status(), and the app's counter, so the app must send every read change to the
 * server as well as update its own count.
 */
package com.melrorio.android.iotconsole.account

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.obj
import stubs.server.str

/** Me tab -> Inbox (authed/inbox): the account's messages, read one by opening it, mark all read. */
@RunWith(RobolectricTestRunner::class)
class InboxTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    /**
     * Reads a message's status under the store's lock, the same lock the seeding takes. first()
     * throws if no message has that id, which ends the wait with an error instead of letting it
     * time out.
     */
    private fun status(id: String) = synchronized(TestStandIns.standIns.store) {
        TestStandIns.standIns.store.table("messages").first { it.str("message_id") == id }.str("status")
    }

    @Test
    fun readOneByOpeningItThenMarkAllRead() {
        val account = TestAccount.create()
        // Ids come back in the order of the list below, so ids[0] is "Backup done", ids[1] is
        // "Firmware ready" and ids[2] is "Low battery". All three start unread, which gives the
        // count of 3 that is awaited later.
        val ids = synchronized(TestStandIns.standIns.store) {
            val store = TestStandIns.standIns.store
            listOf("Backup done" to "2024-05-01T09:00:00Z", "Firmware ready" to "2024-05-02T09:00:00Z", "Low battery" to "2024-05-03T09:00:00Z").map { (subject, at) ->
                store.newId().also { id ->
                    store.table("messages").add(obj("message_id" to id, "user_id" to account.userId, "type" to "system", "subject" to subject,
                        "body" to "$subject body", "url" to "", "status" to "unread", "created_at" to at))
                }
            }
        }
        compose.openMeTab(account)
        // The counter reaches 3 only after the app has fetched the seeded messages, so the Inbox
        // row is not opened before there is data to show.
        compose.waitUntil(10_000) { UbiAuthService.shared().accountMessagesUnread.value == 3 }
        compose.onNodeWithText("Inbox").performScrollTo().performClick()
        compose.waitForText("Firmware ready")
        compose.waitForText("Backup done")

        // Opening a message is what marks it read: its status in the store turns read and the
        // counter drops from 3 to 2.
        compose.onNodeWithText("Firmware ready").performClick()
        compose.waitUntil(10_000) { status(ids[1]) == "read" }
        // The message opens in a web view titled with its subject.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Firmware ready").fetchSemanticsNodes().size == 2 }
        compose.waitUntil(10_000) { UbiAuthService.shared().accountMessagesUnread.value == 2 }
        // The icon beside the web view's title leaves the message. After that only the list row
        // still carries the subject, so the match count falls from 2 back to 1.
        compose.clickIconBeside("Firmware ready")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Firmware ready").fetchSemanticsNodes().size == 1 }

        // The icon beside the Inbox title brings up the Mark all as read action.
        compose.clickIconBeside("Inbox")
        compose.waitForText("Mark all as read")
        compose.onNodeWithText("Mark all as read").performClick()
        // All three seeded ids must turn read in the store, not just the two still unread, and the
        // counter must then reach 0.
        compose.waitUntil(10_000) { ids.all { status(it) == "read" } }
        compose.waitUntil(10_000) { UbiAuthService.shared().accountMessagesUnread.value == 0 }
        // The message with id 8004 is not one that this test seeded, and its unread status is left
        // as it was by Mark all as read.
        assertEquals("unread", status("8004"))
    }
}
