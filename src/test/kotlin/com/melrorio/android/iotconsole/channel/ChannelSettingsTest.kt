package com.melrorio.android.iotconsole.channel

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.signIn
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
}
