/*
 * Covers the signed-in shell: a restart with a stored token, sign-out clearing that token, a token
 * the server refuses, the bottom tabs, and leaving with two quick back presses. Each restart is
 * simulated by setting the auth service's state back to Pending and recreating the activity
 * scenario. The exit check installs a SecurityManager whose checkExit records the status and
 * throws, so System.exit cannot end the test JVM.
 */
package com.melrorio.android.iotconsole.start

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.services.UbiLocalStorageService.LocalStorageKey
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.Permission
import java.util.concurrent.CancellationException

/** Jobs 5-7: sign out and the stored token, the authed shell's tabs, and back twice to leave. */
@RunWith(RobolectricTestRunner::class)
class AuthedShellTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    /**
     * This is true when at least one node carries the tag. fetchSemanticsNodes does not assert, so
     * an absent node gives false instead of failing.
     */
    private fun isShown(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theNextStartGoesStraightHomeAndSigningOutReturnsToLoginWithoutTheToken() {
        compose.signIn()
        // The later null check depends on sign-in having stored a token here, which proves that
        // sign-out removes it.
        assertNotNull(UbiLocalStorageService.singleton.getString(LocalStorageKey.TOKEN))

        // A new start of the app: the process begins with the auth state pending.
        UbiAuthService.shared()._authState.value = UbiAuthService.AuthState.Pending
        // Recreating the activity after the reset makes it work out the auth state again from the
        // stored token.
        compose.activityRule.scenario.recreate()
        compose.waitFor(hasTestTag("AuthedUi"), 60_000)
        // The missing login field shows the stored token was used without asking for credentials.
        assertTrue(!isShown("LoginUi_username"))

        compose.onNodeWithTag("UbiNavTabs_Me").performClick()
        compose.waitForText("Sign out")
        // performScrollTo brings Sign out into view before it is clicked.
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        compose.waitFor(hasTestTag("LoginUi_username"), 30_000)
        assertNull(UbiLocalStorageService.singleton.getString(LocalStorageKey.TOKEN))
    }

    @Test
    fun aStoredTokenTheServerRefusesShowsTheErrorAtTheNextStart() {
        // The token is written straight to local storage with no sign-in. The server's refusal
        // must produce the error and the login screen.
        UbiLocalStorageService.singleton.set("expired-token", LocalStorageKey.TOKEN)
        UbiAuthService.shared()._authState.value = UbiAuthService.AuthState.Pending
        compose.activityRule.scenario.recreate()
        compose.waitForText("Permission denied. You have been signed out.", 60_000)
        assertTrue(isShown("LoginUi_username"))
    }

    @Test
    fun theBottomBarSwitchesTabs() {
        compose.signIn()
        compose.waitForText("Cold room")
        // The stand-in is a custom server: its shell has no Discovery and Help tabs (their pages are the vendor's).
        assertTrue(!isShown("UbiNavTabs_Discover") && !isShown("UbiNavTabs_Help"))

        // Each tab switch is confirmed by text that only the chosen tab shows.
        compose.onNodeWithTag("UbiNavTabs_Me").performClick()
        compose.waitForText("Sign out")
        compose.onNodeWithTag("UbiNavTabs_Home").performClick()
        compose.waitForText("Cold room")
    }

    @Test
    fun backOnceShowsTheSnackAndTwiceQuicklyLeaves() {
        compose.signIn()
        compose.waitForText("Cold room")

        Espresso.pressBack()
        // The first back press only shows the snack, and the shell stays, as checked next.
        compose.waitForText("Press back again to exit")
        assertTrue(isShown("AuthedUi"))

        // The second press must follow quickly. waitForIdle lets the exit request run inside
        // catchExit, before the security manager is removed.
        val exitStatus = catchExit { Espresso.pressBack(); compose.waitForIdle() }
        // A null status would mean no exit was asked for, and 0 is the status expected.
        assertEquals(0, exitStatus)
    }

    /**
     * Runs [block] with System.exit refused; answers the status asked for, or null. The refusal is a
     * cancellation, so the coroutine that asked ends quietly instead of failing the run.
     */
    private fun catchExit(block: () -> Unit): Int? {
        // This stays null unless checkExit runs.
        var status: Int? = null
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check is allowed, so installing the manager blocks only exit.
            override fun checkPermission(perm: Permission?) {}
            override fun checkExit(exitStatus: Int) {
                status = exitStatus
                throw CancellationException("exit($exitStatus) refused by the test")
            }
        })
        try {
            block()
        } finally {
            // The manager is removed in finally, so a failing block does not leave exit refused
            // for later tests in the same JVM.
            @Suppress("DEPRECATION")
            System.setSecurityManager(null)
        }
        // If exit was asked for more than once, this holds the last status.
        return status
    }
}
