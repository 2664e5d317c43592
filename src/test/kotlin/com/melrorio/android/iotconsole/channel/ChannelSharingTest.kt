package com.melrorio.android.iotconsole.channel

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.screenText
import com.melrorio.android.iotconsole.signIn
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.str

/** Sharing tab (issue 8 job 6): the accounts a channel is shared with; share with an account found by search; remove a share. */
@RunWith(RobolectricTestRunner::class)
class ChannelSharingTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    private val store get() = TestStandIns.standIns.store
    private fun shares(id: String) = synchronized(store) { store.table("channel_shares").filter { it.str("channel_id") == id }.map { it.str("share_to") } }

    @Test
    fun sharesWithAnAccountFoundBySearchAndRemovesTheShare() {
        val id = newChannel("Share probe")
        compose.signIn()
        compose.openFromHome("Share probe")
        compose.openTab("Sharing")
        compose.clickTopBarAction()
        compose.typeIntoLast("friend")
        // The search field and the account found both show "friend".
        compose.waitUntilShown { compose.onAllNodes(hasText("friend"), useUnmergedTree = true).fetchSemanticsNodes().size >= 2 }
        compose.press("friend")
        compose.press("Confirm")
        compose.waitUntilShown { shares(id) == listOf("1003") }
        // The list shows the account the channel is now shared with.
        compose.waitUntilShown { compose.screenText().contains("Shared with\nfriend") }

        // A long press on the share opens its menu; its button removes the share once confirmed.
        compose.longPressAndTapMenu("friend")
        compose.press("Confirm")
        compose.waitUntilShown { shares(id).isEmpty() }
        compose.waitUntilShown { !compose.screenText().contains("Shared with\nfriend") }
    }
}
