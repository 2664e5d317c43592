/*
 * Places a 3x3 icon widget on the "Cold room" channel, then taps it as a launcher would. The tap
 * must start MainActivity with that channel's link as the intent data. WorkManager is started
 * before the test and its work is cancelled after it, as in the other widget tests.
 */
package com.melrorio.android.iotconsole.widgets

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import com.melrorio.android.iotconsole.widgets.modes.icon3x3.UbiAppWidgetIcon3x3ModeConfigureActivity
import com.melrorio.android.iotconsole.widgets.receivers.UbiAppWidgetReceiverIcon3x3Mode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 15 job 4: tapping a placed widget opens MainActivity on the widget's channel. (Own class: one test per JVM.) */
@RunWith(RobolectricTestRunner::class)
class WidgetTapTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The setup rule runs before MainActivity launches.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    @Before
    fun startWorkManager() = TestWidgets.startWorkManager()

    @After
    fun stopSessions() = TestWidgets.stopSessions()

    @Test
    fun tappingTheWidgetOpensItsChannel() {
        // Only a signed-in user can pick a channel in the configure activity.
        compose.signIn()
        val id = TestWidgets.bind(UbiAppWidgetReceiverIcon3x3Mode::class.java, 312)
        TestWidgets.configure(compose, UbiAppWidgetIcon3x3ModeConfigureActivity::class.java, id, "Cold room")
        TestWidgets.waitFor(id, "Cold room")
        // Returns the first MainActivity intent the click starts, and ignores other activities.
        val opened = TestWidgets.tap(id)
        // The channel's link, which MainActivity opens (DeepLinkTest).
        assertEquals(UbiNavRoute.viewChannel.uri("2004", null), opened.data)
    }
}
