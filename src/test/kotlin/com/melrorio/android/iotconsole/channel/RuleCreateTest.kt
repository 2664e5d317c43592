/*
 * Drives the app's rule editor through its numeric template and checks the record each run writes
 * to the shared store. Each test opens a channel's Rules tab and picks "When a value crosses a
 * limit" from the top-bar action. It fills the first step's text fields by their order on screen,
 * moves to the second step and submits. It then polls the store under its lock until a rule with
 * the typed name exists and compares its keys.
 */
package com.melrorio.android.iotconsole.channel

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.MainThreadEffects
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
@OptIn(ExperimentalTestApi::class)
class RuleCreateTest {
    private val effects = MainThreadEffects()
    /**
     * The compose rule runs its effects on effects.dispatcher, so the chain below wraps compose
     * inside effects and sets effects up before the activity starts.
     */
    private val compose = createAndroidComposeRule(MainActivity::class.java, effectContext = effects.dispatcher)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(effects).around(compose)

    /**
     * The getter reads the store anew on each use, and this class reads it only inside
     * synchronized(store).
     */
    private val store get() = TestStandIns.standIns.store

    @Test
    fun aRuleCreatedFromTheNumericTemplateIsStoredAndListed() {
        compose.openChannelTab("Greenhouse", "Rules")
        // Waiting for an existing rule's name makes sure the list has loaded before the add action
        // is tapped.
        compose.waitForText("Too hot")

        // The add button offers the templates; the numeric one opens the two-step editor.
        compose.clickTopBarAction()
        compose.waitForText("When a value crosses a limit")
        compose.tapText("When a value crosses a limit")
        compose.waitForText("Basic")
        // Field 0 takes the name and field 1 the limit, as the saved rule_name and rule_condition
        // below show.
        compose.typeInto(0, "Frost alert")
        compose.typeInto(1, "2")
        compose.tapText("Add")

        // Step two: the template's APP action is on; submitting saves the new rule.
        compose.waitForText("Advanced")
        compose.tapText("Submit")
        // Saving is asynchronous, so the store is polled until the named rule appears. The next
        // line looks it up again because waitUntil returns no value.
        compose.waitUntil(10_000) { synchronized(store) { store.find("rules", "rule_name", "Frost alert") } != null }
        val saved = synchronized(store) { store.find("rules", "rule_name", "Frost alert")!! }
        assertEquals("2001", saved.get("channel_id").asString)
        assertEquals("numeric", saved.get("rule_type").asString)
        assertEquals("field1", saved.get("field").asString)
        assertEquals(">", saved.get("criteria").asString)
        // The typed "2" must be stored as a value that reads as exactly 2.0, since the tolerance
        // is zero.
        assertEquals(2.0, saved.get("rule_condition").asDouble, 0.0)
        assertEquals("app", saved.get("action_type").asString)

        // Back on the rules tab, the list shows it.
        compose.waitForText("Frost alert")
    }

    @Test
    fun aDelayedRuleOnAOneFieldChannelIsStoredWithItsField() {
        compose.openChannelTab("Cold room", "Rules")
        compose.clickTopBarAction()
        compose.waitForText("When a value crosses a limit")
        compose.tapText("When a value crosses a limit")
        compose.waitForText("Basic")
        compose.typeInto(0, "Cold delay")
        compose.typeInto(1, "2")
        // The tap opens the action-frequency choices. Several nodes may carry the delayed option's
        // label, so the last unmerged one is clicked.
        compose.tapText("Only when the state changes")
        compose.onAllNodes(hasText("Every time, after a delay"), useUnmergedTree = true).onLast().performClick()
        // The delay field appears only once the delayed option is chosen, and it becomes text
        // field 2.
        compose.waitForText("Delay (minutes)")
        compose.typeInto(2, "10")
        compose.tapText("Add")

        compose.waitForText("Advanced")
        compose.tapText("Submit")
        compose.waitUntil(10_000) { synchronized(store) { store.find("rules", "rule_name", "Cold delay") } != null }
        val saved = synchronized(store) { store.find("rules", "rule_name", "Cold delay")!! }
        assertEquals("2004", saved.get("channel_id").asString)
        assertEquals("field1", saved.get("field").asString)
        assertEquals("always_delayed", saved.get("action_frequency").asString)
        // 10 minutes are stored in seconds: 10 × 60 = 600.
        assertEquals(600, saved.get("frequency").asInt)
    }
}
