/*
 * Drives the app under Robolectric to a relay channel's Glance tab, clicks its second port toggle,
 * then checks two things in turn: the command row the app stored for the channel, and the toggle's
 * new on state. Store reads happen inside synchronized(store), as in the other tests that share
 * it.
 */
package com.melrorio.android.iotconsole.channel

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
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
import stubs.server.str

/** Glance tab (issue 8 job 2): toggling a relay's port sends the command and the new state shows. */
@RunWith(RobolectricTestRunner::class)
class ChannelGlanceTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs AppSetupRule outside the compose rule, so its setup comes before the activity
     * launches and its teardown after the activity closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    private val store get() = TestStandIns.standIns.store
    /**
     * Collects the command strings stored for channel 2002, in table order; the !! fails the test
     * if any such row has no command_string.
     */
    private fun commands() = synchronized(store) { store.table("commands").filter { it.str("channel_id") == "2002" }.map { it.str("command_string")!! } }
    /**
     * One entry per toggleable node in the unmerged tree, in tree order, with null for a node that
     * carries no ToggleableState; the index below relies on this order.
     */
    private fun portStates() = compose.onAllNodes(isToggleable(), useUnmergedTree = true).fetchSemanticsNodes()
        .map { it.config.getOrNull(SemanticsProperties.ToggleableState) }

    @Test
    fun togglingAPortSendsTheCommandAndShowsTheNewState() {
        compose.signIn()
        compose.openFromHome("Pump relay")
        compose.openTab("Glance")
        compose.waitForText("Port 4")
        // The seed has port 2 of the relay off.
        compose.waitUntilShown { portStates().size == 4 && portStates()[1] == ToggleableState.Off }

        // Index 1 is the second toggle, the same node that the wait above found off.
        compose.onAllNodes(isToggleable(), useUnmergedTree = true)[1].performSemanticsAction(SemanticsActions.OnClick)
        // Substring checks on the command's JSON text, so key order and any other keys in the
        // command don't matter.
        compose.waitUntilShown { commands().any { "\"s_port\":\"port2\"" in it && "\"set_state\":1" in it } }
        compose.waitUntilShown { portStates()[1] == ToggleableState.On }
    }
}
