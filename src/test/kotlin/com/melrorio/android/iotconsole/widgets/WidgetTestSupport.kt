package com.melrorio.android.iotconsole.widgets

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.waitForText
import com.melrorio.android.iotconsole.widgets.utils.UbiAppWidgetPayload
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Home-screen widgets under Robolectric's AppWidgetManager shadow, as a launcher places, draws and taps them. */
object TestWidgets {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))

    /**
     * At app start the manifest's androidx.startup provider starts WorkManager, where Glance draws widgets.
     * Robolectric starts no providers, and WorkManager is a process-wide singleton while each test gets a new
     * application: start it for this test's application (call from @Before).
     */
    fun startWorkManager() {
        val configuration = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor)))
    }

    /** WorkManager outlives the test: stop the widgets' sessions so they don't run into the next one (call from @After). */
    fun stopSessions() {
        WorkManager.getInstance(context).cancelAllWork().result.get()
    }

    /** Binds a widget id to the receiver, as the launcher does before it opens the configure activity. */
    fun bind(receiver: Class<*>, id: Int): Int {
        widgets.addBoundWidget(id, AppWidgetProviderInfo().apply { provider = ComponentName(context, receiver) })
        return id
    }

    /** Opens the configure activity for the widget, picks the channel and adds the widget. */
    fun configure(compose: ComposeTestRule, activity: Class<out Activity>, id: Int, channelName: String, submit: String = "Add widget"): ActivityScenario<Activity> {
        val scenario = ActivityScenario.launchActivityForResult<Activity>(
            Intent(context, activity).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        )
        compose.waitForText("Choose a channel")
        compose.onNodeWithText("Choose a channel").performClick()
        compose.waitForText(channelName)
        compose.onAllNodesWithText(channelName).onLast().performClick()
        compose.onNodeWithText(submit).performClick()
        return scenario
    }

    /** The texts the widget's host view shows, in drawing order. */
    fun text(id: Int): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View?) {
            if (v is TextView && v.visibility == View.VISIBLE) out += v.text.toString()
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(widgets.getViewFor(id))
        return out
    }

    /** Taps the first clickable view of the widget, as the launcher does, and returns the MainActivity intent the click starts. */
    fun tap(id: Int): Intent {
        fun clickable(v: View): View? = if (v.hasOnClickListeners()) v else
            (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { clickable(g.getChildAt(it)) } }
        clickable(widgets.getViewFor(id))!!.performClick()
        val app = shadowOf(context as Application)
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Other activities (the permission prompt the signed-in app asks for) are not the tap's.
            app.nextStartedActivity?.let { if (it.component?.className == MainActivity::class.java.name) return it }
            check(System.currentTimeMillis() < end) { "tapping widget $id started no activity" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** What the update worker stored in the widget's state. */
    fun payload(id: Int) = runBlocking {
        val state = getAppWidgetState(context, PreferencesGlanceStateDefinition, GlanceAppWidgetManager(context).getGlanceIdBy(id))
        state[stringPreferencesKey(UbiAppWidget.UBI_WIDGET_PREFS_KEY_PAYLOAD)]?.let { UbiAppWidgetPayload.fromString(it) }
    }

    /**
     * Glance draws in a WorkManager session on the main looper's clock: let that clock run
     * (Robolectric's paused looper only moves it when told) until the widget shows the text.
     */
    fun waitFor(id: Int, text: String) {
        val end = System.currentTimeMillis() + 30_000
        while (text(id).none { it.contains(text) }) {
            check(System.currentTimeMillis() < end) { "widget $id never showed \"$text\": ${text(id)}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }
}
