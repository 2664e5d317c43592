/*
 * Provides ComposeTestRule helpers that this package's channel tests share, plus a test of the
 * rules list. longPressAndTapMenu finds a popup's button by comparing clickable node ids before
 * and after a long press. toggleIndex matches a switch to a label by their height on screen.
 * typeInto addresses text fields by their order. RulesTest puts a disabled rule for Cold room
 * straight into the store. It then switches the rule on and deletes it through the screen,
 * checking the store and the list after each step.
 */
package com.melrorio.android.iotconsole.channel

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.google.gson.JsonObject
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Long-presses the row showing [text] and taps the one button of the menu that opens (rules and virtual fields). */
internal fun ComposeTestRule.longPressAndTapMenu(text: String) {
    // Clickable nodes present before the press are recorded, so the menu's buttons are the ids
    // missing from this set.
    val before = onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes().map { it.id }.toSet()
    onAllNodes(hasText(text), useUnmergedTree = true).onFirst().performTouchInput { longClick() }
    // The wait ends once any clickable node outside the earlier set appears, which also keeps
    // indexOfLast below from returning -1.
    waitUntil(10_000) { onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes().any { it.id !in before } }
    val nodes = onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes()
    // When the menu adds several buttons, the last new one in node order is clicked.
    onAllNodes(hasClickAction(), useUnmergedTree = true)[nodes.indexOfLast { it.id !in before }].performClick()
}

/** Index among the toggleable nodes of the switch in the row labelled [label] (same height on screen). */
internal fun ComposeTestRule.toggleIndex(label: String): Int {
    // The first node with the label sets the height. first() throws if no node shows the label.
    val row = onAllNodes(hasText(label), useUnmergedTree = true).fetchSemanticsNodes().first().boundsInRoot
    val toggles = onAllNodes(isToggleable(), useUnmergedTree = true).fetchSemanticsNodes()
    // The toggle whose vertical centre lies nearest the label's wins. With the label at y 300 and
    // toggles at 120 and 305, the one at 305 is chosen. minBy throws when there is no toggle.
    return toggles.indices.minBy { kotlin.math.abs(toggles[it].boundsInRoot.center.y - row.center.y) }
}

/** Types [text] into the [index]th text field on screen. */
internal fun ComposeTestRule.typeInto(index: Int, text: String) {
    // The index counts editable nodes in the unmerged tree. Replacing the text sets the whole
    // content, so "" empties the field.
    onAllNodes(hasSetTextAction(), useUnmergedTree = true)[index].performTextReplacement(text)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class RulesTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    private val store get() = TestStandIns.standIns.store

    /** Adds a user rule named [name] to the Cold room channel (2004) and returns its stored record. */
    private fun addRule(name: String, status: String = "disabled"): JsonObject = synchronized(store) {
        // The record gets a fresh id and is added under the same lock that builds it. The default
        // status "disabled" lets the test see the switch turn it to enabled.
        val rule = com.google.gson.JsonParser.parseString(
            """{"rule_id": "${store.newId()}", "channel_id": "2004", "user_id": "1001", "rule_name": "$name", "rule_type": "numeric",
               "rule_status": "$status", "field": "field1", "field_name": "Temperature", "criteria": ">", "rule_condition": "8",
               "frequency": "", "frequency_value": "", "action_frequency": "change_only", "action_type": "email",
               "action_value": "demo@example.com", "action_sub_value": "", "recover_action": "", "batch_id": "", "created_at": "2024-03-05T10:00:00Z"}"""
        ).asJsonObject
        store.table("rules").add(rule)
        rule
    }

    /**
     * The lookup returns null once the rule is gone, which the deletion wait relies on.
     */
    private fun storedRule(id: String): JsonObject? = synchronized(store) { store.find("rules", "rule_id", id) }

    @Test
    fun rulesListTogglesARuleAndDeletesItAfterConfirm() {
        val rule = addRule("Door left open")
        val id = rule.get("rule_id").asString
        compose.openChannelTab("Cold room", "Rules")
        compose.waitForText("Door left open")

        compose.onAllNodes(isToggleable(), useUnmergedTree = true)[compose.toggleIndex("Door left open")].performClick()
        // Switching is saved asynchronously, so the stored status is polled.
        compose.waitUntil(10_000) { storedRule(id)?.get("rule_status")?.asString == "enabled" }

        // A long press opens the row's menu; its only button removes the rule once confirmed.
        compose.longPressAndTapMenu("Door left open")
        compose.waitForText("Remove the rule Door left open?")
        compose.tapText("Confirm")
        // The store is checked first and the list second, because the row can still show after the
        // record has gone.
        compose.waitUntil(10_000) { storedRule(id) == null }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Door left open"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }
}
