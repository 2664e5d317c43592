package com.melrorio.android.iotconsole

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Choreographer
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.UbiChannelChartsViewV3State
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import kotlin.coroutines.ContinuationInterceptor
import org.junit.runner.Description
import org.junit.runners.model.Statement
import stubs.server.StandIns
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher

/** The stand-in cloud server and mosquitto, started once for the whole test run. */
object TestStandIns {
    val standIns: StandIns by lazy {
        StandIns.start().also { s -> Runtime.getRuntime().addShutdownHook(Thread { s.stop() }) }
    }
}

/**
 * Runs before the activity starts: gives the app its install source, empties the app's local storage
 * (its singleton outlives a test), sets the auth state back to pending, points the app's custom-server setting at the stand-in and, unless
 * told otherwise, agrees to the terms.
 */
class AppSetupRule(private val agreedTerms: Boolean = true) : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            // The app reads its install source at start; a device always has one for an installed app.
            shadowOf(context.packageManager).setInstallSourceInfo(context.packageName, "com.android.vending", "com.android.vending")
            UbiLocalStorageService.singleton.sharedPreferences.edit().clear().commit()
            // The auth service outlives a test too: each start begins pending, as a new process does.
            UbiAuthService.shared()._authState.value = UbiAuthService.AuthState.Pending
            // So does the charts tab's state: its period, chosen in a failed run, is the default again.
            ReflectionHelpers.getStaticField<MutableStateFlow<UbiChannelChartsViewV3State>>(
                Class.forName("com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.UbiChannelChartsViewV3Kt"),
                "_ubiChannelChartsViewV3State"
            ).value = UbiChannelChartsViewV3State()
            UbiServer.custom(context, TestStandIns.standIns.baseUrl).save()
            if (agreedTerms) UbiLocalStorageService.singleton.set("yes", UbiLocalStorageService.LocalStorageKey.AGREED_TERMS)
            resetComposeUiDispatcher()
            base.evaluate()
        }
    }
}

/**
 * Compose's main dispatcher is static and keeps the Choreographer of the test that first used it, which
 * Robolectric replaces between tests; a frame or trampoline it scheduled there never runs. Points it at this
 * test's Choreographer so a second test in one JVM can get idle.
 */
private fun resetComposeUiDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val choreographer = Choreographer.getInstance()
    ReflectionHelpers.setField(dispatcher, "choreographer", choreographer)
    ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", choreographer)
    ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
    ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
}

/**
 * Effects on a StandardTestDispatcher, as TasksTest's: as on a device, a coroutine comes back to the main
 * thread after its IO work. Give [dispatcher] to the compose rule as its effectContext, inside this rule.
 * Whenever the test waits for idle, what is due on the dispatcher runs, as the main looper would run it;
 * otherwise the scroll that performScrollTo asks for stays queued and performScrollTo asks again for ever.
 */
class MainThreadEffects : ExternalResource() {
    val dispatcher = StandardTestDispatcher()
    private val runDue = object : IdlingResource {
        override fun getName() = "MainThreadEffects"
        override fun isIdleNow() = true.also { dispatcher.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    override fun before() { IdlingRegistry.getInstance().register(runDue) }
    override fun after() { IdlingRegistry.getInstance().unregister(runDue) }
}

/** The compose rule of a MainActivity started by [link], as a link to the app starts it. */
fun composeRuleOpening(link: Uri?) = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(
    Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).setData(link))) { rule ->
    var activity: MainActivity? = null
    rule.scenario.onActivity { activity = it }
    activity!!
}

fun ComposeTestRule.waitFor(matcher: androidx.compose.ui.test.SemanticsMatcher, timeoutMillis: Long = 30_000) =
    waitUntil(timeoutMillis) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 30_000) =
    waitFor(hasText(text, substring = true), timeoutMillis)

/** Signs in through the login screen, as a user does, and waits for the authed screen. */
fun ComposeTestRule.signIn(username: String = "demo", password: String = "demo1234") {
    waitFor(hasTestTag("LoginUi_username"))
    onNodeWithTag("LoginUi_username").performTextInput(username)
    onNodeWithTag("LoginUi_password").performTextInput(password)
    onNodeWithTag("LoginUi_btn_login").performClick()
    waitFor(hasTestTag("AuthedUi"), 60_000)
}

/** Draws the activity's window into a PNG (captureToImage does not work under Robolectric). */
fun ComponentActivity.writeScreenshot(file: File) {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** The text the screen shows, one line per node, in drawing order. */
fun ComposeTestRule.screenText(): String {
    val lines = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
        node.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return lines.joinToString("\n")
}
