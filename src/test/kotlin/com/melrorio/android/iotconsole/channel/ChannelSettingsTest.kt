package com.melrorio.android.iotconsole.channel

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings tab (issue 8 job 4): the data interval saved to the channel's metadata; an invalid value refused. */
@RunWith(RobolectricTestRunner::class)
class ChannelSettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    private val store get() = TestStandIns.standIns.store
    private fun fnDp(id: String) = synchronized(store) { store.find("channels", "channel_id", id)?.getAsJsonObject("metadata")?.get("fn_dp")?.toString() }

    @Test
    fun dataIntervalIsSavedToTheMetadataAndAnInvalidOneRefused() {
        val id = newChannel("Settings probe")
        compose.signIn()
        compose.openFromHome("Settings probe")
        compose.openTab("Settings")

        compose.press("Data interval")
        compose.press("15 minutes")
        compose.waitUntilShown { fnDp(id) == "900" }
        // The reloaded channel shows the saved interval.
        compose.waitUntilShown { compose.onAllNodes(hasText("15 minutes"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

        // A custom interval under one minute is refused before anything is sent.
        compose.press("Data interval")
        compose.press("Custom")
        compose.typeIntoLast("0")
        compose.press("Submit")
        compose.dismissError("[6026] Invalid input")
        assertEquals("900", fnDp(id))
    }

    @Test
    fun aFieldTappedInTheInterlockSheetShowsItsGroupWhenNoGroupsAreStored() {
        // The relay's product offers the safety interlock for this test alone; Pump relay stores no groups.
        val features = synchronized(store) { store.config.getAsJsonObject("product_table").getAsJsonObject("product-profiles")
            .getAsJsonObject("melrorio-nr1").getAsJsonArray("features").apply { add("mod:safety_interlock") } }
        try {
            compose.signIn()
            compose.openFromHome("Pump relay")
            compose.openTab("Settings")
            compose.press("Safety interlock")
            compose.waitForText("Port 4")
            compose.press("Not set")
            compose.waitForText("Group A")
        } finally {
            // The sheet's state outlives the test: a long press on its title closes it.
            runCatching { compose.onAllNodes(hasText("Safety interlock")).onLast().performTouchInput { longClick() } }
            synchronized(store) { features.remove(features.size() - 1) }
        }
    }
}
