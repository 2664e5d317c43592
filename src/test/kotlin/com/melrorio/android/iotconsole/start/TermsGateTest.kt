/*
 * Checks the terms gate that MainActivity puts in front of the app while no agreement is stored.
 * AppSetupRule runs outside the compose rule, so it sets up the app before MainActivity launches.
 * Robolectric only records the TermsActivity intent that MainActivity starts, so openStartedTerms
 * takes that intent and launches it as a second scenario. Agreeing must store "yes", close the
 * terms screen and lead to the login form with no new gate. Disagreeing must store nothing and
 * never show the login form.
 */
package com.melrorio.android.iotconsole.start

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TermsActivity
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: the terms gate in front of the app on first start. */
@RunWith(RobolectricTestRunner::class)
class TermsGateTest {
    /**
     * Kept in a field and not annotated, so the RuleChain below decides when it launches
     * MainActivity.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule's setup runs before the compose rule launches MainActivity, and its cleanup
     * runs after the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule(agreedTerms = false)).around(compose)

    /**
     * Read through a getter each time, because every test runs in a new Application.
     */
    private val application get() = ApplicationProvider.getApplicationContext<Application>()

    /** The activity MainActivity asked for on resume, opened the way the system would. */
    private fun openStartedTerms(): ActivityScenario<TermsActivity> {
        // Lets MainActivity reach resumed, where it asks for the terms screen, before the recorded
        // intents are read.
        compose.waitForIdle()
        // Takes the oldest intent from Robolectric's record of started activities, or null if none
        // was recorded.
        val started: Intent? = shadowOf(application).nextStartedActivity
        // The safe calls let a missing intent fail here with both class names, before the !! on
        // the next line can throw.
        assertEquals(TermsActivity::class.java.name, started?.component?.className)
        return ActivityScenario.launch(started!!)
    }

    /** The activity finished itself (the scenario may not have seen it destroyed yet). */
    private fun ActivityScenario<TermsActivity>.closed(): Boolean {
        // Checked first, so onActivity is only called while the activity still exists.
        if (state == Lifecycle.State.DESTROYED) return true
        var finishing = false
        onActivity { finishing = it.isFinishing }
        return finishing
    }

    /**
     * Returns null when nothing has been stored under the key, which the disagree test asserts.
     */
    private fun agreedTerms() =
        UbiLocalStorageService.singleton.getString(UbiLocalStorageService.LocalStorageKey.AGREED_TERMS)

    @Test
    fun agreeingAfterTheCheckboxStoresItAndShowsTheLoginScreenWithoutTheGateAgain() {
        openStartedTerms().use {
            // The agree button stays disabled until the checkbox is ticked.
            compose.onNodeWithText("Agree").assertIsNotEnabled()
            // onNode fails unless exactly one toggleable node is on screen, so this clicks the
            // terms checkbox.
            compose.onNode(isToggleable()).performClick()
            compose.onNodeWithText("Agree").assertIsEnabled().performClick()
            // Polls for up to 10 seconds until TermsActivity has finished itself.
            compose.waitUntil(10_000) { it.closed() }
        }
        assertEquals("yes", agreedTerms())

        // Back in MainActivity, as when the terms screen closes over it.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // The login form appearing shows that the app went past the gate.
        compose.waitFor(hasTestTag("LoginUi_username"))
        // Drains every intent recorded since the first one was taken. generateSequence stops at
        // the first null.
        val startedSince = generateSequence { shadowOf(application).nextStartedActivity }.toList()
        // Passes only if none of those intents opens TermsActivity again. The list is printed if
        // it fails.
        assertTrue("$startedSince", startedSince.none { it.component?.className == TermsActivity::class.java.name })
    }

    @Test
    fun notAgreeingClosesTheAppAndStoresNothing() {
        openStartedTerms().use { terms ->
            compose.onNodeWithText("Disagree").performClick()
            // Disagreeing must finish TermsActivity as well.
            compose.waitUntil(10_000) { terms.closed() }
        }
        assertNull(agreedTerms())
        // The login form must not appear after a refusal.
        assertTrue(compose.onAllNodes(hasTestTag("LoginUi_username")).fetchSemanticsNodes().isEmpty())
    }
}
