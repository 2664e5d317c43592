/*
 * Edits rules through the two-step editor and checks both the stored records and the text of the
 * app's dialogs. The first test edits the Greenhouse rule 4001. The others add a fresh APP-only
 * rule to Cold room through editNewRule, sometimes after changing store data such as an SMS price
 * or the account balance. In a finally block they put that data back and remove the rule, even
 * when an assertion fails. smsPriceMessage is the shared path that switches SMS on, enters a
 * number and captures the price dialog's text.
 */
package com.melrorio.android.iotconsole.channel

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.MainThreadEffects
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.screenText
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.obj

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
@OptIn(ExperimentalTestApi::class)
class RuleEditTest {
    private val effects = MainThreadEffects()
    private val compose = createAndroidComposeRule(MainActivity::class.java, effectContext = effects.dispatcher)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(effects).around(compose)

    private val store get() = TestStandIns.standIns.store

    @Test
    fun editingARuleSavesNewCriteriaAndAnSmsActionAndRefusesAnEmptyCondition() {
        compose.openChannelTab("Greenhouse", "Rules")
        compose.waitForText("Too hot")
        compose.tapText("Too hot")
        compose.waitForText("Basic")
        // The first step opens on the rule's current limit, 30.
        assertTrue(compose.screenText().contains("30"))

        // A missing condition is refused on the first step.
        compose.typeInto(1, "")
        compose.tapText("Add")
        // The refusal comes as a dialog, and OK closes it before the criteria are changed.
        compose.waitForText("[6026] Invalid input")
        compose.tapText("OK")

        // New criteria and condition.
        compose.tapText("Greater than")
        // The first tap opens the criteria choices on the current one, and the second picks the
        // option saved as "<".
        compose.tapText("Less than")
        compose.typeInto(1, "12")
        compose.tapText("Add")
        compose.waitForText("Advanced")

        // Turning SMS on asks for the numbers, then shows their price and the account's balance.
        val message = smsPriceMessage()
        // The price and the balance both come from the store's data. Passing message as the
        // assertion text shows the whole screen when the check fails.
        assertTrue(message, message.contains("0.05") && message.contains("12.5"))

        compose.tapText("Submit")
        // A change of criteria to "<" marks that the save has arrived. The !! assumes rule 4001
        // stays in the table.
        compose.waitUntil(10_000) { synchronized(store) { store.find("rules", "rule_id", "4001")!!.get("criteria").asString } == "<" }
        val saved = synchronized(store) { store.find("rules", "rule_id", "4001")!! }
        assertEquals(12.0, saved.get("rule_condition").asDouble, 0.0)
        // Slot 1 uses the unsuffixed keys and slots 2 to 5 a numeric suffix, so i = 3 reads
        // action_type3 and action_value3. The map is keyed by type, so a later slot of the same
        // type overwrites an earlier one. Empty slots all add the pair null to null.
        val actions = (1..5).associate { i -> val x = if (i == 1) "" else "$i"; saved.get("action_type$x")?.asString to saved.get("action_value$x")?.asString }
        assertEquals("+447400123456", actions["sms"])
        // The email action, untouched by this edit, must still be stored after it.
        assertEquals("demo@example.com", actions["email"])
    }

    /** Adds an APP-only rule named [name] to the Cold room channel (2004), opens it and goes to its second step. */
    private fun editNewRule(name: String): JsonObject {
        // The record is built with a fresh id and added under one lock. The object returned is the
        // one in the table, which the callers remove afterwards.
        val rule = synchronized(store) {
            obj("rule_id" to store.newId(), "channel_id" to "2004", "user_id" to "1001", "rule_name" to name, "rule_type" to "numeric",
                "rule_status" to "enabled", "field" to "field1", "field_name" to "Temperature", "criteria" to ">", "rule_condition" to "8",
                "frequency" to "", "frequency_value" to "", "action_frequency" to "change_only", "action_type" to "app", "action_value" to "",
                "action_sub_value" to "", "recover_action" to "", "batch_id" to "", "created_at" to "2024-03-05T10:00:00Z")
                .also { store.table("rules").add(it) }
        }
        compose.openChannelTab("Cold room", "Rules")
        compose.waitForText(name)
        compose.tapText(name)
        compose.waitForText("Basic")
        // Add moves to the second step without changes, so the caller starts on the actions step.
        compose.tapText("Add")
        compose.waitForText("Advanced")
        return rule
    }

    /** Turns SMS on for a UK number and returns the price message, once its dialog is closed again. */
    private fun smsPriceMessage(): String {
        // toggleIndex picks the switch at the height of the "SMS" label. Turning it on opens the
        // dialog that asks for the number.
        compose.onAllNodes(isToggleable(), useUnmergedTree = true)[compose.toggleIndex("SMS")].performClick()
        compose.waitForText("Phone number with country code")
        compose.typeInto(0, "+447400123456")
        compose.tapText("OK")
        compose.waitForText("credits each time")
        // The text is captured while the price dialog is open. The dialog is then closed and
        // awaited, so the caller continues with no dialog showing.
        val message = compose.screenText()
        compose.tapText("OK")
        compose.waitUntil(10_000) { !compose.screenText().contains("credits each time") }
        return message
    }

    @Test
    fun anSmsPriceGivenAsAWholeNumberIsConfirmed() {
        // The GB entry is an array of name, dialling prefix and price. A deep copy is kept so it
        // can be put back.
        val sms = synchronized(store) { store.config.getAsJsonObject("pricing").getAsJsonObject("sms") }
        val ukPrice = synchronized(store) { sms.get("GB").asJsonArray.deepCopy() }
        // The price is stored as the integer 1, which the message must show as "1", not as a
        // decimal.
        synchronized(store) { sms.add("GB", JsonArray().apply { add("United Kingdom"); add("+44"); add(1) }) }
        val rule = editNewRule("Whole price")
        try {
            val message = smsPriceMessage()
            assertTrue(message, message.contains("cost 1 credits"))
        } finally {
            // The saved copy replaces the changed entry, and the added rule leaves the table.
            synchronized(store) { sms.add("GB", ukPrice); store.table("rules").remove(rule) }
        }
    }

    @Test
    fun aBalanceOf0_29IsShownAs0_29NotRoundedDownACent() {
        val account = synchronized(store) { store.account("1001")!! }
        val balance = synchronized(store) { account.get("balance").deepCopy() }
        // As a double, 0.29 lies just below 0.29. Cutting it to two decimals instead of rounding
        // would show 0.28.
        synchronized(store) { account.addProperty("balance", 0.29) }
        val rule = editNewRule("Small balance")
        try {
            val message = smsPriceMessage()
            assertTrue(message, message.contains("Your balance is 0.29 credits"))
        } finally {
            synchronized(store) { account.add("balance", balance); store.table("rules").remove(rule) }
        }
    }

    @Test
    fun aClearedEmailIsRefusedAndCanBeTypedAgain() {
        val rule = editNewRule("Cleared email")
        try {
            compose.onAllNodes(isToggleable(), useUnmergedTree = true)[compose.toggleIndex("Email")].performClick()
            // The email dialog opens filled with the account's address.
            compose.waitForText("demo@example.com")
            compose.typeInto(0, "")
            compose.tapText("OK")
            compose.waitForText("[6026] Invalid input")
            compose.typeInto(0, "ops@example.com")
            compose.tapText("OK")
            compose.waitForText("Enter a custom message")
            compose.press("Submit")
            compose.tapText("Submit")
            val id = rule.get("rule_id").asString
            // The record's whole JSON text is searched for the new address, so the check holds
            // whichever slot stores it.
            compose.waitUntil(10_000) { synchronized(store) { store.find("rules", "rule_id", id).toString() }.contains("ops@example.com") }
        } finally {
            synchronized(store) { store.table("rules").remove(rule) }
        }
    }
}
