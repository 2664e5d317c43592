/*
 * Creates a channel of its own, opens its Misc tab and changes three things through sheets: the
 * name of field1, that field's chart range, and the channel's timezone. After each submit it waits
 * for the stored channel row to show the change. The order matters, because the second step finds
 * the field by the name set in the first.
 */
package com.melrorio.android.iotconsole.channel

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.signIn
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.str

/** Misc tab (issue 8 job 5): per-field rename and chart bounds, and the channel's timezone, saved to the channel. */
@RunWith(RobolectricTestRunner::class)
class ChannelMiscTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    private val store get() = TestStandIns.standIns.store
    /**
     * Returns null when no row has that id, so the waits below use safe calls and read false until
     * the row appears.
     */
    private fun stored(id: String) = synchronized(store) { store.find("channels", "channel_id", id) }

    @Test
    fun fieldSettingsAndTimezoneAreSavedToTheChannel() {
        val id = newChannel("Misc probe")
        compose.signIn()
        compose.openFromHome("Misc probe")
        compose.openTab("Misc")
        compose.press("Temperature")
        compose.press("Rename Temperature (field1)")
        compose.typeIntoLast("Air")
        compose.press("Submit")
        compose.waitUntilShown { stored(id)?.str("field1") == "Air" }

        // The field now shows the name saved above, so it is found as "Air".
        compose.press("Air")
        compose.press("Edit chart range")
        compose.typeInto(0, "40")
        compose.typeInto(1, "-10")
        compose.press("Submit")
        // vpref is checked through its JSON text with substring tests, so its shape and key order
        // don't matter, only that both bounds are present.
        compose.waitUntilShown { stored(id)?.get("vpref")?.toString()?.let { "40" in it && "-10" in it } == true }

        compose.press("Custom time zone")
        compose.press("Asia/Tokyo")
        // The sheet's check mark (next to its title) submits the picked timezone.
        val submit = hasClickAction() and hasAnySibling(hasText("Custom time zone"))
        val nodes = compose.onAllNodes(submit, useUnmergedTree = true).fetchSemanticsNodes()
        // Of the clickable siblings of the sheet title, clicks the one whose right edge lies
        // furthest right.
        compose.onAllNodes(submit, useUnmergedTree = true)[nodes.indices.maxBy { nodes[it].boundsInRoot.right }].performClick()
        compose.waitUntilShown { stored(id)?.str("timezone") == "Asia/Tokyo" }
    }
}
