/*
 * Tests the Switch account panel on the profile page. Accounts are added to the device cache
 * through the panel's sign-in form, then the test switches between them or deletes them with a
 * long press. The results are read both from UbiAuthService's current account and from the cached
 * account list, which a fresh UbiAuthCacheService reads from the activity's context.
 * openSwitchPanel starts from the signed-in main screen, while addAccount starts and ends on the
 * profile page, so each helper's caller must already be on the right screen.
 */
package com.melrorio.android.iotconsole.account

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.services.auth.UbiAuthCacheService
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Me tab -> Profile -> Switch: add a cached account (authed/addcachedaccount), then switch between the cached accounts. */
@RunWith(RobolectricTestRunner::class)
class SwitchAccountTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    /**
     * Null when no account is signed in, so any wait on a username simply keeps waiting.
     */
    private fun currentUsername() = UbiAuthService.shared().currentAccount.value?.username

    /**
     * Each wait checks that one screen has arrived before the next click. "Sign out" marks the Me
     * tab, "Push key" the profile page and "Add account" the open panel.
     */
    private fun openSwitchPanel() {
        compose.onNodeWithTag("UbiNavTabs_Me").performClick()
        compose.waitForText("Sign out")
        compose.onNodeWithText("Profile").performScrollTo().performClick()
        compose.waitForText("Push key")
        compose.onNodeWithText("Switch account").performScrollTo().performClick()
        compose.waitForText("Add account")
    }

    /** The panel's Switch button (the profile's own Switch row is outside the panel's dialog). */
    private fun switchInPanel() =
        compose.onNode(hasText("Switch") and hasClickAction() and hasAnyAncestor(isDialog()))
            .performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun addASecondAccountThenSwitchBetweenTheCachedAccounts() {
        val account = TestAccount.create()
        compose.openMeTab(account)

        openSwitchPanel()
        compose.onNodeWithText("Add account").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Sign in to another account to save it on this device. You can then switch between accounts without signing in again.")
        compose.onNodeWithTag("LoginUi_username").performTextInput("friend")
        compose.onNodeWithTag("LoginUi_password").performTextInput("friend1234")
        compose.onNodeWithText("Sign in").performClick()
        compose.waitForText("Account added.")
        compose.onNodeWithText("OK").performSemanticsAction(SemanticsActions.OnClick)
        // Sorting makes the check ignore the cache's order. Both the new account and the signed-in
        // one must be cached.
        val cached = UbiAuthCacheService().cachedAccounts(compose.activity).map { it.username }.sorted()
        assertEquals(listOf("friend", account.username).sorted(), cached)
        // Adding leaves the signed-in account as it was.
        assertEquals(account.username, currentUsername())

        // The form comes back (from its loading view) once the alert is closed.
        compose.waitFor(hasContentDescription("BackButton"))
        // Back leaves the sign-in form for the profile page, where the panel is opened again.
        compose.onNodeWithContentDescription("BackButton").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Push key")
        compose.onNodeWithText("Switch account").performScrollTo().performClick()
        compose.waitForText("friend")
        // The panel marks the signed-in account Current and offers Switch on the other one.
        compose.waitForText("Current")
        // The panel offers Switch only on accounts that are not current. With two accounts cached
        // there is exactly one such button, which onNode requires because it fails if more than
        // one node matches.
        switchInPanel()
        compose.waitUntil(30_000) { currentUsername() == "friend" }
        // After the switch, the app returns to the AuthedUi screen, which openSwitchPanel needs as
        // its starting point.
        compose.waitFor(hasTestTag("AuthedUi"), 30_000)

        // And back to the first account.
        openSwitchPanel()
        // After the first switch, the panel's single Switch button belongs to the first account,
        // so this moves back to it.
        switchInPanel()
        compose.waitUntil(30_000) { currentUsername() == account.username }
    }

    /** From the profile: adds [username] through the panel's Add account and comes back to the profile. */
    private fun addAccount(username: String, password: String) {
        compose.onNodeWithText("Switch account").performScrollTo().performClick()
        compose.waitForText("Add account")
        compose.onNodeWithText("Add account").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor(hasTestTag("LoginUi_username"))
        compose.onNodeWithTag("LoginUi_username").performTextInput(username)
        compose.onNodeWithTag("LoginUi_password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
        compose.waitForText("Account added.")
        compose.onNodeWithText("OK").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor(hasContentDescription("BackButton"))
        compose.onNodeWithContentDescription("BackButton").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Push key")
    }

    /**
     * Only nodes inside a dialog match, so the long press lands on the panel's row even if the
     * same name is shown elsewhere.
     */
    private fun longPressInPanel(username: String) =
        compose.onNode(hasText(username) and hasAnyAncestor(isDialog())).performTouchInput { longClick() }

    /**
     * Keeps the cache's own order, unlike the sorted comparison in the first test.
     */
    private fun cachedUsernames() = UbiAuthCacheService().cachedAccounts(compose.activity).map { it.username }

    /**
     * Three accounts are cached: the signed-in one, demo and friend. The first long press removes
     * demo, so 3 becomes 2 with no further step. The second long press targets friend, whose row
     * has moved up into the place demo held. After the dialog's Switch account node is clicked and
     * every dialog is gone, only the signed-in account remains cached.
     */
    @Test
    fun longPressingTheRowThatMovedUpDeletesThatAccount() {
        val account = TestAccount.create()
        compose.openMeTab(account)
        compose.onNodeWithText("Profile").performScrollTo().performClick()
        compose.waitForText("Push key")
        addAccount("demo", "demo1234")
        addAccount("friend", "friend1234")

        // The rows, by label: demo, friend, the signed-in account.
        compose.onNodeWithText("Switch account").performScrollTo().performClick()
        compose.waitForText("friend")
        longPressInPanel("demo")
        // A long press deletes the account on its own: the cache size drops from 3 to 2 without
        // any confirmation step.
        compose.waitUntil(10_000) { cachedUsernames().size == 2 }
        // Friend's row is now the first.
        longPressInPanel("friend")
        compose.onNode(hasText("Switch account") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf(account.username), cachedUsernames())
    }
}
