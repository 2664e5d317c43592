/*
 * Places the 3x3 icon widget through its configure activity and reads what the widget shows
 * through TestWidgets. WorkManager is started before each test and its work is cancelled after,
 * because the widget is drawn in WorkManager and WorkManager outlives the test. The test binds a
 * widget id, picks a channel in the configure activity, and waits for the channel name to show. It
 * then checks the header, the field values, and the channel id stored in the widget's state. A
 * second widget on a one-field channel must also show its value.
 */
package com.melrorio.android.iotconsole.widgets

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.widgets.modes.icon3x3.UbiAppWidgetIcon3x3ModeConfigureActivity
import com.melrorio.android.iotconsole.widgets.receivers.UbiAppWidgetReceiverIcon3x3Mode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 15 job 1: the 3x3 icon widget placed through its configure activity. (Own class: one test per JVM.) */
@RunWith(RobolectricTestRunner::class)
class Icon3x3WidgetTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The setup rule runs before MainActivity launches.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    /**
     * Must run before the test binds or draws any widget.
     */
    @Before
    fun startWorkManager() = TestWidgets.startWorkManager()

    @After
    fun stopSessions() = TestWidgets.stopSessions()

    @Test
    fun placingTheIcon3x3WidgetShowsThePickedChannel() {
        // The configure activity's channel list needs a signed-in user.
        compose.signIn()
        // A new id each time. A second widget uses 312.
        val id = TestWidgets.bind(UbiAppWidgetReceiverIcon3x3Mode::class.java, 311)
        // The configure scenario is closed once the widget has been added.
        TestWidgets.configure(compose, UbiAppWidgetIcon3x3ModeConfigureActivity::class.java, id, "Greenhouse").close()
        TestWidgets.waitFor(id, "Greenhouse")
        val shown = TestWidgets.text(id)
        // Header: name, online state, last entry date; then the fields' values and names.
        assertEquals(shown.toString(), listOf("Greenhouse", "[", "Online", "]"), shown.take(4))
        // The fifth text is a timestamp such as "2024-01-31 08:05:00".
        assertTrue(shown.toString(), shown[4].matches(Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}""")))
        assertTrue(shown.toString(), shown.containsAll(listOf("24", "Temperature", "50", "Humidity")))
        // The channel id in the stored payload must be that of the picked channel.
        assertEquals("2001", TestWidgets.payload(id)!!.get("CHANNEL_ID"))
        // A channel with one field (the hub's sub-channel) shows its value too.
        val single = TestWidgets.bind(UbiAppWidgetReceiverIcon3x3Mode::class.java, 312)
        TestWidgets.configure(compose, UbiAppWidgetIcon3x3ModeConfigureActivity::class.java, single, "Cold room")
        TestWidgets.waitFor(single, "Cold room")
        // A channel with only one field still lists its value and its name.
        assertTrue(TestWidgets.text(single).toString(), TestWidgets.text(single).containsAll(listOf("3.8", "Temperature")))
    }
}
