package com.melrorio.android.iotconsole.channel

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.screenText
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
import stubs.server.str

/** Its own class: a drawing test that passes alone may fail as the second test of a class (one JVM per class). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class ChartsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    @Test
    fun chartsDrawThePeriodsFeedsWithTheRulesThresholdAndShowTheEmptyStateForAPeriodWithout() {
        // Cold room (2004) gets two readings two days ago and none today.
        val store = TestStandIns.standIns.store
        synchronized(store) {
            val twoDaysAgo = store.clock() - 2 * 86_400_000L
            store.clearFeeds("2004", null, null)
            store.addFeed("2004", mapOf("field1" to 6.5), twoDaysAgo)
            store.addFeed("2004", mapOf("field1" to 2.5), twoDaysAgo + 60_000L)
        }
        // An enabled rule on the field: above 5 degrees.
        val rule = com.google.gson.JsonParser.parseString(
            """{"rule_id": "${store.newId()}", "channel_id": "2004", "user_id": "1001", "rule_name": "Too warm", "rule_type": "numeric",
               "rule_status": "enabled", "field": "field1", "criteria": ">", "rule_condition": "5", "frequency": "", "action_frequency": "change_only",
               "action_type": "app", "action_value": "", "created_at": "2024-03-05T10:00:00Z"}"""
        ).asJsonObject
        synchronized(store) {
            // A rerun in this JVM starts without the rule of a failed run.
            store.table("rules").removeIf { it.str("channel_id") == "2004" }
            store.table("rules").add(rule)
        }
        compose.openChannelTab("Cold room", "Charts")

        // The chart opens on today: no feeds, so the field shows the empty state.
        compose.waitForText("No data")
        assertFalse(compose.screenText().contains("Min: "))

        compose.changeChartOptions { compose.tapText("Last 3 days") }
        compose.waitForText("Min: 2.5")
        assertTrue(compose.screenText().contains("Max: 6.5"))
        assertFalse(compose.screenText().contains("No data"))

        // The channel's enabled rule is drawn as its threshold: the band above 5 is tinted (light green). Once the
        // rule is off, a reload draws the chart without the band.
        compose.waitForIdle()
        assertTrue(tintedPixels(screen()) > 5000)
        // A tap on the field's chart shows the cross-hair there: a dark line down the chart at the tap.
        // The reload is over (its rebuilt charts would set the cursor again) once its loading dialog closes.
        compose.waitUntil(10_000) { compose.onAllNodes(isRoot()).fetchSemanticsNodes().size == 1 }
        val before = darkPixelsAt(screen(), 360)
        // The chart scrolls sideways below the tab bar; it starts at x 18: the tap is at x 360 of the screen.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).onLast()
            .performTouchInput { click(Offset(342f, center.y)) }
        compose.waitUntil(5_000) { darkPixelsAt(screen(), 360) > before + 300 }
        synchronized(store) { rule.addProperty("rule_status", "disabled") }
        compose.changeChartOptions { }
        compose.waitUntil(10_000) { tintedPixels(screen()) < 1000 }
    }

    /** Pixels of a light green tint, as the band of a rule's "above" threshold is drawn. */
    private fun tintedPixels(bitmap: Bitmap): Int {
        var count = 0
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
            val c = bitmap.getPixel(x, y)
            val r = (c shr 16) and 0xff; val g = (c shr 8) and 0xff; val b = c and 0xff
            if (r > 180 && g > r + 8 && g > b + 8) count++
        }
        return count
    }

    /** Pixels of column [x] or a neighbour as dark as the cross-hair's line. */
    private fun darkPixelsAt(bitmap: Bitmap, x: Int) = (0 until bitmap.height).count { y ->
        (x - 1..x + 1).any { val c = bitmap.getPixel(it, y); (c shr 16 and 0xff) < 0x80 && (c shr 8 and 0xff) < 0x80 && (c and 0xff) < 0x80 }
    }

    private fun screen(): Bitmap {
        val view = compose.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}
