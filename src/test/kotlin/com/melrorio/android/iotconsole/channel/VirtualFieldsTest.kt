/*
 * Covers the virtual-field tab: listing, creating, editing and deleting on Greenhouse, and the
 * form's error on a channel with one field. The create path fills the label and unit by position
 * and picks a function and two source fields from dropdowns. It then checks the stored
 * source_function. The edit step polls the object found after creation, which relies on the save
 * changing that stored object in place. The delete step goes through the shared long-press menu.
 */
package com.melrorio.android.iotconsole.channel

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.google.gson.JsonObject
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.MainThreadEffects
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.screenText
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
class VirtualFieldsTest {
    private val effects = MainThreadEffects()
    private val compose = createAndroidComposeRule(MainActivity::class.java, effectContext = effects.dispatcher)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(effects).around(compose)

    private val store get() = TestStandIns.standIns.store

    /**
     * The lookup is by label, so it returns null once a field is renamed or deleted.
     */
    private fun storedField(label: String): JsonObject? = synchronized(store) { store.find("virtual_fields", "field_label", label) }

    /** Taps the last node showing [text]: an open dropdown lists its options after the picker rows. */
    private fun tapLast(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).onLast().performClick()

    @Test
    fun virtualFieldsAreListedCreatedEditedAndDeleted() {
        compose.openChannelTab("Greenhouse", "Virtual fields")
        compose.waitForText("Comfort")

        // Create: label, unit, function and its two source fields.
        compose.clickTopBarAction()
        // The default function name shows that the form is open.
        compose.waitForText("func_cal_sum")
        compose.typeInto(0, "Dew max")
        compose.typeInto(1, "u")
        // The first tap opens the function picker, and tapLast picks the option from the open
        // list.
        compose.tapText("func_cal_sum")
        tapLast("func_cal_max")
        // These four taps open a field picker and choose an option, twice over. The form ends with
        // X as Humidity and Y as Temperature, as the next check and field2,field1 in the stored
        // function show.
        compose.tapText("Temperature")
        tapLast("Humidity")
        tapLast("Humidity")
        tapLast("Temperature")
        // Each pick shows in the form before Submit: the function, then X and Y.
        val shown = compose.screenText().lines().filter { it.startsWith("func_cal_") || it == "Temperature" || it == "Humidity" }
        // The whole screen text serves as the failure message.
        assertEquals(compose.screenText(), listOf("func_cal_max", "Humidity", "Temperature"), shown)
        compose.tapText("Submit")
        compose.waitUntil(10_000) { storedField("Dew max") != null }
        val created = storedField("Dew max")!!
        assertEquals("2001", created.get("channel_id").asString)
        assertEquals("func_cal_max(field2,field1)", created.get("source_function").asString)
        assertEquals("u", created.get("field_unit").asString)

        // Edit: the list shows it; tapping it opens the editor on its values.
        compose.waitForText("Dew max")
        compose.tapText("Dew max")
        compose.waitForText("func_cal_max")
        compose.typeInto(0, "Dew peak")
        compose.tapText("Submit")
        // The same object is read again, so this wait relies on the save updating it in place.
        compose.waitUntil(10_000) { created.get("field_label").asString == "Dew peak" }
        // Renaming the field leaves its function and sources unchanged.
        assertEquals("func_cal_max(field2,field1)", created.get("source_function").asString)

        // Delete after confirm.
        compose.waitForText("Dew peak")
        compose.longPressAndTapMenu("Dew peak")
        compose.waitForText("Delete Dew peak?")
        compose.tapText("Confirm")
        // The record must leave the store first, then the row must leave the list.
        compose.waitUntil(10_000) { storedField("Dew peak") == null }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Dew peak"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun addingToAOneFieldChannelShowsAnErrorNotACrash() {
        compose.openChannelTab("Cold room", "Virtual fields")
        compose.clickTopBarAction()
        compose.waitForText("New virtual field")
        // One field is too few for the default X and Y: an error says so and the form stays open.
        compose.waitForText("Error")
        compose.tapText("OK")
        // After OK the form still shows its default function and the channel's only field.
        compose.waitForText("func_cal_sum")
        compose.waitForText("Temperature")
    }
}
