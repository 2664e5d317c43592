package com.melrorio.android.iotconsole.channel

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.str

/** Types [text] into the last text field on screen (the open sheet's or prompt's). */
internal fun ComposeTestRule.typeIntoLast(text: String) {
    waitUntilShown { onAllNodes(hasSetTextAction(), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasSetTextAction(), useUnmergedTree = true).onLast().performTextReplacement(text)
}

/** Taps the last node showing [text] through its click action (safe while a dialog closes over another). */
internal fun ComposeTestRule.press(text: String) {
    waitUntilShown { onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    waitForIdle()
    onAllNodes(hasText(text)).onLast().performSemanticsAction(SemanticsActions.OnClick)
}

/** Shows the server's error for a refused request and closes it. */
internal fun ComposeTestRule.dismissError(text: String) {
    waitForText(text)
    press("OK")
    waitUntilShown { onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
}

/** Detail tab (issue 8 job 3): rename, clear data after the e-mail code, delete after the password. */
@RunWith(RobolectricTestRunner::class)
class ChannelDetailTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    private val standIns get() = TestStandIns.standIns
    private fun stored(id: String) = synchronized(standIns.store) { standIns.store.find("channels", "channel_id", id) }
    private fun feeds(id: String) = synchronized(standIns.store) { standIns.store.table("feeds").count { it.str("channel_id") == id } }

    @Test
    fun renamesClearsDataAfterTheCodeAndDeletesAfterThePassword() {
        val id = newChannel("Detail probe")
        compose.signIn()
        compose.openFromHome("Detail probe")
        compose.openTab("Detail")

        compose.press("Name")
        compose.typeIntoLast("Renamed probe")
        compose.press("Submit")
        compose.waitUntilShown { stored(id)?.str("name") == "Renamed probe" }

        // A wrong e-mail code is refused by the server, whose error shows; the data stays.
        compose.press("Clear data")
        compose.press("All data")
        compose.press("Send code")
        compose.waitUntilShown { standIns.sentCode("1001") != null }
        compose.typeIntoLast("000000")
        compose.press("Submit")
        compose.dismissError("Permission denied")
        assertTrue(feeds(id) > 0)
        // The code sent stays valid until used.
        compose.press("Clear data")
        compose.press("All data")
        compose.typeIntoLast(standIns.sentCode("1001")!!)
        compose.press("Submit")
        compose.waitUntilShown { feeds(id) == 0 }

        compose.press("Delete channel")
        compose.typeIntoLast("wrong")
        compose.press("Submit")
        compose.dismissError("Wrong password")
        assertNotNull(stored(id))
        compose.press("Delete channel")
        compose.typeIntoLast("demo1234")
        compose.press("Submit")
        compose.waitUntilShown { stored(id) == null }
        // The page then closes; the test's effect dispatcher comes back from the IO work on the IO thread, where
        // navigation can't run (on a device it is the main thread), so the closing isn't checked here.
        compose.waitForText("Renamed probe deleted")
    }
}
