/*
 * Covers the chart widget placed through its configure activity, and a widget refreshed while no
 * one is signed in. Each test starts WorkManager first and cancels its work afterwards. Chart
 * widgets must show the picked channel and store its id in their state. Without sign-in, an update
 * broadcast must draw the error widget, store why the worker has nothing to show, and open plain
 * MainActivity when tapped.
 */
package com.melrorio.android.iotconsole.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitForText
import com.melrorio.android.iotconsole.widgets.modes.chart.UbiAppWidgetChartModeConfigureActivity
import com.melrorio.android.iotconsole.widgets.receivers.UbiAppWidgetReceiverChartMode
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

@RunWith(RobolectricTestRunner::class)
class UbiAppWidgetTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The setup rule runs before MainActivity launches.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun startWorkManager() = TestWidgets.startWorkManager()

    @After
    fun stopSessions() = TestWidgets.stopSessions()

    @Test
    fun placingTheChartWidgetShowsThePickedChannel() {
        compose.signIn()
        val id = TestWidgets.bind(UbiAppWidgetReceiverChartMode::class.java, 302)
        // Passes the default submit label explicitly.
        TestWidgets.configure(compose, UbiAppWidgetChartModeConfigureActivity::class.java, id, "Pump relay", submit = "Add widget").close()
        TestWidgets.waitFor(id, "Pump relay")
        // The chart widget lists the relay's ports.
        assertTrue(TestWidgets.text(id).toString(), TestWidgets.text(id).contains("Port 1"))
        // The stored channel id must belong to "Pump relay".
        assertEquals("2002", TestWidgets.payload(id)!!.get("CHANNEL_ID"))
        // A channel with one field (the hub's sub-channel) shows its value too.
        val single = TestWidgets.bind(UbiAppWidgetReceiverChartMode::class.java, 304)
        TestWidgets.configure(compose, UbiAppWidgetChartModeConfigureActivity::class.java, single, "Cold room")
        TestWidgets.waitFor(single, "Cold room")
        assertTrue(TestWidgets.text(single).toString(), TestWidgets.text(single).containsAll(listOf("3.8", "Temperature")))
    }

    @Test
    fun aRefreshWithoutSignInShowsTheErrorWidgetWhichOpensTheApp() {
        // The login screen showing means no one is signed in.
        compose.waitForText("Sign in")
        val id = TestWidgets.bind(UbiAppWidgetReceiverIcon3x3Mode::class.java, 303)
        // The launcher's update broadcast after the widget is placed.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(context, UbiAppWidgetReceiverIcon3x3Mode::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // The widget draws the message that it needs sign-in and a channel.
        TestWidgets.waitFor(id, UbiError.WidgetRequireAuthenticationAndTargetChannel.message(context))
        // The worker ran and stored why it has nothing to show (a first run can find the widget's state not yet written).
        val waiting = context.getString(R.string.error_WidgetWaitingForChannel)
        val end = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 seconds. payload is null until the state exists, hence
        // the safe call.
        while (TestWidgets.payload(id)?.errorMessage != waiting && System.currentTimeMillis() < end) Thread.sleep(50)
        // Fails with the last seen message if the wait timed out.
        assertEquals(waiting, TestWidgets.payload(id)?.errorMessage)
        val opened = TestWidgets.tap(id)
        // The tap opens MainActivity and carries no link to a channel.
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals(null, opened.data)
    }

}
