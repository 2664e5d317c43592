package com.melrorio.android.iotconsole

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the stand-in server and mosquitto, launches MainActivity under
 * Robolectric with the app's custom-server setting pointing at the stand-in, and writes what the
 * screen shows to target/start/screen.txt and target/start/screen.png.
 * Not a test: surefire runs it only when asked for by name (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    @Test
    fun start() {
        compose.waitFor(hasTestTag("LoginUi_username"))
        compose.waitForIdle()
        val out = File(System.getProperty("start.dir") ?: "target/start")
        out.mkdirs()
        File(out, "screen.txt").writeText(compose.screenText() + "\n")
        compose.activity.writeScreenshot(File(out, "screen.png"))
        println("start: stand-in server ${TestStandIns.standIns.baseUrl}, screen written to ${out.absolutePath}")
    }
}
