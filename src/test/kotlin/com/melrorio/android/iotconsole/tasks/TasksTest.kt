/*
 * Runs the task screens of a four-port relay end to end, from the task list through the editor and
 * back. Each test checks the saved rows in the shared "schedulers" table through tasks(), under
 * the table's lock. The UI steps go through shared helpers: openTaskList signs in and opens a
 * tile's list, createOnPort taps the "+" and picks a port, and click, longPress and waitUntil act
 * on the first matching text. Tests that add rows directly, or may leave countdowns behind, remove
 * them in finally blocks.
 */
package com.melrorio.android.iotconsole.tasks

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.google.gson.JsonObject
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.screenText
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.obj
import stubs.server.str

/**
 * Schedule, loop and countdown tasks of a four-port relay ("Pump relay", channel 2002), opened from
 * the channel's glance tab. Each test works on the port it creates its task on, so the tests don't
 * see each other's tasks.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the loop editor is taller than Robolectric's default
@OptIn(ExperimentalTestApi::class)
class TasksTest {
    // As on a device, the app's coroutines come back to the main thread after their IO work.
    private val compose = createAndroidComposeRule(MainActivity::class.java, effectContext = StandardTestDispatcher())

    /**
     * The TestWatcher is the innermost rule, so it prints the screen while the activity still
     * exists if a test fails.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose).around(object : org.junit.rules.TestWatcher() {
        override fun failed(e: Throwable?, description: org.junit.runner.Description?) { println("SCREEN AT FAILURE:\n" + compose.screenText()) }
    })

    /**
     * The relay's channel id. Every lookup and cleanup on the table is filtered on it.
     */
    private val channelId = "2002"

    /**
     * Takes the store's lock and returns a new filtered list of this channel's rows of one task
     * type on one port.
     */
    private fun tasks(type: String, port: String): List<JsonObject> = synchronized(TestStandIns.standIns.store) {
        TestStandIns.standIns.store.table("schedulers").filter { it.str("channel_id") == channelId && it.str("s_type") == type && it.str("s_port") == port }
    }

    /** Signs in, opens the relay's glance tab and the task list of the tile [tile]. */
    private fun openTaskList(tile: String) {
        // Signs in, opens the relay, then its glance tab, then the tile. Each tap waits first for
        // its text to appear.
        compose.signIn()
        compose.waitForText("Pump relay")
        compose.onAllNodesWithText("Pump relay").onFirst().performClick()
        compose.waitForText("Glance")
        compose.onAllNodesWithText("Glance").onFirst().performClick()
        compose.waitForText(tile)
        compose.onAllNodesWithText(tile).onFirst().performClick()
        // The task list's title joins the channel name and the tile name.
        compose.waitForText("Pump relay / $tile")
    }

    /** Taps the "+" at the right of the navigation bar. */
    private fun clickCreate() {
        // Works out the bar's bottom in pixels from 64dp. At a density of 2 that is 128 px.
        val barBottom = 64f * compose.activity.resources.displayMetrics.density
        // Of all clickable nodes lying entirely within the bar, takes the one furthest right.
        // maxBy throws if there are none.
        val plus = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.bottom <= barBottom }.maxBy { it.boundsInRoot.right }
        // Matches on the semantics id, so exactly that node is clicked.
        compose.onNode(SemanticsMatcher("the navigation bar's +") { it.id == plus.id }).performClick()
    }

    /** "+" on a channel with several ports asks for the port first; then the editor opens on it. */
    private fun createOnPort(port: String) {
        clickCreate()
        compose.waitForText("Choose a port")
        // A relay with four ports must offer all four before the editor opens.
        assertTrue(listOf("Port 1", "Port 2", "Port 3", "Port 4").all { compose.screenText().contains(it) })
        compose.onAllNodesWithText(port).onFirst().performClick()
        compose.waitFor(hasText("New task"))
        // The editor must show the port that was picked.
        assertTrue(compose.screenText().contains(port))
    }

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    /**
     * Uses a substring match because list rows carry more text after the port, as in "Port 3: ".
     * Then it long-presses the first match.
     */
    private fun longPress(text: String) = compose.onAllNodesWithText(text, substring = true).onFirst().performTouchInput { longClick() }

    /**
     * Every wait for the store to change gets 15 seconds.
     */
    private fun waitUntil(what: () -> Boolean) = compose.waitUntil(15_000) { what() }

    @Test
    fun scheduleTasksAreCreatedEnabledOrDisabledAndDeleted() {
        openTaskList("Schedule")
        createOnPort("Port 3")
        // action and days
        click("Action")
        compose.waitForText("Turn off")
        click("Turn off")
        click("Repeat")
        compose.waitForText("Weekly")
        compose.onAllNodesWithText("Weekly").onFirst().performClick()
        compose.waitForText("Monday,")
        // Picking "Weekly" without changing any days is expected to save all seven.
        click("Submit")
        waitUntil { tasks("schedule", "port3").isNotEmpty() }
        // single fails if the submit saved no row or more than one.
        val saved = tasks("schedule", "port3").single()
        // All seven days are stored as "1,2,3,4,5,6,7".
        assertEquals("1,2,3,4,5,6,7", saved.str("s_repeat"))
        // "Turn off" is stored as set_state 0 inside the action's JSON text.
        assertTrue(saved.str("action_1")!!.contains("\"set_state\":0"))

        // back on the list, which shows it
        compose.waitForText("Port 3: ")
        // Waits for layout to settle, because the row and switch bounds read below must be final.
        compose.waitForIdle()
        // Every node that has a toggle state, which includes each task row's switch.
        val switch = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState)).fetchSemanticsNodes()
        val row = compose.onAllNodesWithText("Port 3: ", substring = true).fetchSemanticsNodes().single()
        // Picks the switch whose vertical span meets the row's, allowing up to 40 px above the
        // row's top. single fails if none or several match.
        val toggle = switch.single { it.boundsInRoot.top < row.boundsInRoot.bottom && it.boundsInRoot.bottom > row.boundsInRoot.top - 40 }
        compose.onNode(SemanticsMatcher("its switch") { it.id == toggle.id }).performClick()
        // Re-reads the status field of the object read earlier, so it only passes if the change is
        // made to that same object in the table.
        waitUntil { saved.str("s_status") == "disabled" }

        // A long press on the row asks whether to delete the task. The dialog's tag "Ok" confirms
        // it.
        longPress("Port 3: ")
        compose.waitForText("Delete this task?")
        compose.onNodeWithTag("Ok").performClick()
        waitUntil { tasks("schedule", "port3").isEmpty() }
        // The row must leave the screen as well as the store.
        compose.waitUntil(15_000) { !compose.screenText().contains("Port 3: ") }
    }

    @Test
    fun loopTasksAreCreatedAndDeleted() {
        openTaskList("Loop")
        createOnPort("Port 4")
        click("Confirm")
        waitUntil { tasks("loop", "port4").isNotEmpty() }
        val saved = tasks("loop", "port4").single()
        // The loop editor saves a duration of "60" when left at its defaults.
        assertEquals("60", saved.str("action_1_duration"))

        compose.waitForText("Port 4")
        // On a loop row the long press first opens a menu with Delete, and only then the
        // confirmation.
        longPress("Port 4")
        compose.waitFor(hasText("Delete"))
        click("Delete")
        compose.waitForText("Delete this task?")
        compose.onNodeWithTag("Ok").performClick()
        waitUntil { tasks("loop", "port4").isEmpty() }
    }

    @Test
    fun countdownTasksAreCreatedAndDeleted() {
        openTaskList("Countdown")
        createOnPort("Port 2")
        click("Submit")
        waitUntil { tasks("count_down", "port2").isNotEmpty() }
        // Ten minutes from now by default: the list counts down to it (an expired one shows no digits).
        compose.waitFor(hasText("minutes"))

        longPress("Port 2")
        // Countdowns are reset rather than deleted, but the reset removes the row all the same.
        compose.waitForText("Reset this countdown? It will be removed.")
        compose.onNodeWithTag("Ok").performClick()
        waitUntil { tasks("count_down", "port2").isEmpty() }
    }

    @Test
    fun theCountdownLeftAfterAResetCanBeResetToo() {
        // Two countdowns are created, and the one left after the first reset must still reset.
        try {
            openTaskList("Countdown")
            createOnPort("Port 1")
            click("Submit")
            waitUntil { tasks("count_down", "port1").isNotEmpty() }
            compose.waitForText("Port 1")
            createOnPort("Port 2")
            click("Submit")
            waitUntil { tasks("count_down", "port2").isNotEmpty() }
            compose.waitForText("Port 2")

            longPress("Port 1")
            compose.waitForText("Reset this countdown? It will be removed.")
            compose.onNodeWithTag("Ok").performClick()
            waitUntil { tasks("count_down", "port1").isEmpty() }
            // Waits for the first row to leave the screen, so the next long press can only hit
            // Port 2.
            compose.waitUntil(15_000) { !compose.screenText().contains("Port 1") }

            longPress("Port 2")
            compose.waitForText("Reset this countdown? It will be removed.")
            compose.onNodeWithTag("Ok").performClick()
            waitUntil { tasks("count_down", "port2").isEmpty() }
        } finally {
            synchronized(TestStandIns.standIns.store) {
                // Removes every countdown row of this channel even if the test failed, so other
                // tests start without them.
                TestStandIns.standIns.store.table("schedulers").removeAll { it.str("channel_id") == channelId && it.str("s_type") == "count_down" }
            }
        }
    }

    /**
     * Puts a schedule on "port9" into the table directly. The relay has no such port.
     */
    @Test
    fun anEditorWithoutAPortRefusesToSave() {
        // A schedule on a port this relay doesn't have: its editor has no port to save.
        val stored = obj("s_id" to "5901", "channel_id" to channelId, "user_id" to "1001", "s_type" to "schedule", "s_port" to "port9",
            "s_status" to "enabled", "s_repeat" to "6", "action_1_at" to 600,
            "action_1" to "{\"action\":\"command\",\"c_type\":\"app\",\"s_port\":\"port9\",\"control_list\":[{\"s_port\":\"port9\",\"set_state\":1}]}")
        // Added under the same lock that tasks() takes.
        synchronized(TestStandIns.standIns.store) { TestStandIns.standIns.store.table("schedulers").add(stored) }
        try {
            openTaskList("Schedule")
            compose.waitForText("10:00")
            // Opens the editor with a tap gesture on the first row showing "10:00".
            compose.onAllNodesWithText("10:00").onFirst().performTouchInput { click() }
            compose.waitFor(hasText("Edit task"))
            click("Submit")
            // Submitting must raise an error whose text holds "6026", and must not save.
            compose.waitFor(hasText("6026", substring = true))
            // The stored row must be unchanged. The comparison uses its JSON text.
            assertEquals(stored.toString(), tasks("schedule", "port9").single().toString())
            // The editor stays open behind the error.
            assertTrue(compose.screenText().contains("Edit task"))
            click("OK")
            compose.waitUntil(15_000) { !compose.screenText().contains("6026") }
        } finally {
            // Removes only the row this test added.
            synchronized(TestStandIns.standIns.store) { TestStandIns.standIns.store.table("schedulers").remove(stored) }
        }
    }
}
