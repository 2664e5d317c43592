package com.melrorio.android.iotconsole.channel

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.screenText
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Signs in, opens the channel named [channel] from Home and taps its [tab] button. */
internal fun ComposeTestRule.openChannelTab(channel: String, tab: String) {
    signIn()
    // Home fills its list once the channels arrive; the list composes only the rows on screen.
    waitUntil(30_000) {
        runCatching { onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(channel)) }.isSuccess
    }
    onAllNodes(hasText(channel), useUnmergedTree = true).onFirst().performClick()
    waitForText(tab)
    // The tab bar scrolls sideways: later tabs sit off screen until scrolled to.
    onAllNodes(hasText(tab), useUnmergedTree = true).onFirst().performScrollTo().performClick()
}

/** Taps the top bar's single action button (a one-item channel page menu draws only an icon). */
internal fun ComposeTestRule.clickTopBarAction() {
    val barBottom = with(density) { 56.dp.toPx() } + 1f
    // The tab sets its menu once it is composed: until then the back button stands alone in the bar.
    waitUntil(10_000) { onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes().count { it.boundsInRoot.bottom <= barBottom } >= 2 }
    val nodes = onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes()
    val index = nodes.indices.filter { nodes[it].boundsInRoot.bottom <= barBottom }.maxByOrNull { nodes[it].boundsInRoot.right }!!
    onAllNodes(hasClickAction(), useUnmergedTree = true)[index].performClick()
}

/** Opens the chart options, lets [choose] pick, submits and waits for the panel to close. */
internal fun ComposeTestRule.changeChartOptions(choose: () -> Unit) {
    clickTopBarAction()
    waitForText("Other")
    choose()
    tapText("OK")
    waitUntil(10_000) { onAllNodes(hasText("Other")).fetchSemanticsNodes().isEmpty() }
}

internal fun ComposeTestRule.tapText(text: String) {
    val node = onAllNodes(hasText(text), useUnmergedTree = true).onFirst()
    runCatching { node.performScrollTo() }
    node.performClick()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The date picker dialog is taller than the default screen: its day grid must lie inside the window.
@Config(qualifiers = "w400dp-h900dp")
class ChartsLogsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    private fun changeChartOptions(choose: () -> Unit) = compose.changeChartOptions(choose)

    private fun chartScrollOffset(): Float =
        compose.onAllNodes(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange), useUnmergedTree = true)
            .fetchSemanticsNodes().maxOf { it.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange)!!.value() }

    @Test
    fun quickNavigationMovesTheChartToTheChosenDay() {
        compose.openChannelTab("Greenhouse", "Charts")
        changeChartOptions { compose.tapText("Last 3 days") }
        compose.waitForText("Min: 17.5")
        // The field's unit as the channel's preferences name it.
        assertTrue(compose.screenText().contains("Temperature(°C)"))
        // The bar under the period title opens the day and field pickers.
        val title = compose.onAllNodes(hasText(" - ", substring = true), useUnmergedTree = true).fetchSemanticsNodes().first()
        val nodes = compose.onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes()
        val bar = nodes.indices.filter { nodes[it].boundsInRoot.top >= title.boundsInRoot.bottom - 1f }.minBy { nodes[it].boundsInRoot.top }
        compose.onAllNodes(hasClickAction(), useUnmergedTree = true)[bar].performClick()
        compose.waitForText("Yesterday")
        assertTrue(chartScrollOffset() == 0f)
        compose.tapText("Yesterday")
        compose.waitUntil(10_000) { chartScrollOffset() > 0f }
    }

    @Test
    fun triggerLogsListTheChannelsRuleTriggers() {
        compose.openChannelTab("Greenhouse", "Logs")
        compose.tapText("Trigger logs")
        compose.waitForText("field1: 31.0")
        assertTrue(compose.screenText().contains("Too hot"))
    }

    @Test
    fun accessLogsListTheChannelsAccessesAndRefresh() {
        compose.openChannelTab("Pump relay", "Logs")
        compose.tapText("Outbound access")
        compose.waitForText("#4202")
        assertTrue(compose.screenText().contains("Outgoing"))

        // A command sent meanwhile is a new outgoing access: pulling the list down shows it.
        val before = compose.onAllNodes(hasText("Outgoing"), useUnmergedTree = true).fetchSemanticsNodes().size
        synchronized(TestStandIns.standIns.store) { TestStandIns.standIns.store.sendCommand("1001", "2002", "status") }
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performTouchInput { swipeDown() }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Outgoing"), useUnmergedTree = true).fetchSemanticsNodes().size == before + 1 }
    }
}
