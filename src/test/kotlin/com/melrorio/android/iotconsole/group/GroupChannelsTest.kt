package com.melrorio.android.iotconsole.group

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.screenText
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 13 job 1: on the group page, the group's channels are changed through the channels chooser. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class GroupChannelsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose).around(object : TestWatcher() {
        override fun failed(e: Throwable?, description: Description?) { println("SCREEN AT FAILURE:\n" + compose.screenText()) }
    })

    /**
     * Matching only inside a dialog keeps taps off the same channel names on the page beneath. The
     * unmerged tree finds text inside merged rows.
     */
    private fun tapInChooser(text: String) =
        compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog()), useUnmergedTree = true).onFirst().performClick()

    @Test
    fun groupPageAddsChannelsAndRemovesOne() {
        val id = addGroup("Channels probe", listOf("2001"))
        try {
            compose.signIn()
            compose.waitForText("Greenhouse")
            compose.openHomeItem("My groups")
            compose.waitForText("Channels probe")
            compose.onAllNodes(hasText("Channels probe")).onFirst().performClick()
            compose.waitForText("Greenhouse")
            compose.clickGroupPageAction()                                     // update the group's channels
            // Waits until the chooser has loaded its list before tapping anything in it.
            compose.waitFor(hasText("Cold room") and hasAnyAncestor(isDialog()))
            tapInChooser("Cold room")                                       // add two
            tapInChooser("Pump relay")
            tapInChooser("Greenhouse")                                      // and remove the one it held
            tapInChooser("Submit")
            // The page redraws asynchronously, so the test waits up to 30 s for the removed
            // channel to vanish and an added one to appear.
            compose.waitUntil(30_000) { !compose.shown("Greenhouse") && compose.shown("Cold room") }
            // The list is compared sorted, so the saved order does not matter; 2001, the one
            // removed, must be gone.
            assertEquals(listOf("2002", "2004"), groupChannels(id).sorted())
            // The chooser has closed after Submit.
            assertFalse(compose.shown("Submit"))
        } finally {
            removeGroup(id)
        }
    }
}
