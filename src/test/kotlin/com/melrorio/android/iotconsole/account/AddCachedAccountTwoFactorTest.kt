/*
 * Signs a new account in, goes through Profile, Switch account and Add account, then logs in a
 * second account, "secure", for which the app asks for a two-factor code. It checks that the code
 * dialog appears, and that submitting the code caches the second account without replacing the
 * signed-in one. The username, password and code are fixed values the test server is expected to
 * accept.
 */
package com.melrorio.android.iotconsole.account

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.services.auth.UbiAuthCacheService
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Adding a cached account (authed/addcachedaccount) that has two-factor auth asks for the code, as the login does. */
@RunWith(RobolectricTestRunner::class)
class AddCachedAccountTwoFactorTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    @Test
    fun addingAnAccountWithTwoFactorAuthAsksForTheCode() {
        val account = TestAccount.create()
        compose.openMeTab(account)
        compose.onNodeWithText("Profile").performScrollTo().performClick()
        compose.waitForText("Push key")
        compose.onNodeWithText("Switch account").performScrollTo().performClick()
        compose.waitForText("Add account")
        // Clicked through its semantics action rather than a touch, so the click does not depend
        // on hit-testing the node.
        compose.onNodeWithText("Add account").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Sign in to another account to save it on this device. You can then switch between accounts without signing in again.")
        // The login fields are found by test tag, because the add-account screen reuses the login
        // UI.
        compose.onNodeWithTag("LoginUi_username").performTextInput("secure")
        compose.onNodeWithTag("LoginUi_password").performTextInput("secure1234")
        compose.onNodeWithText("Sign in").performClick()

        compose.waitForText("Two-factor authentication")
        compose.onNode(hasSetTextAction() and hasText("Authentication code")).performTextInput("246810")
        // Limited to a Submit node inside a dialog, since the same text can appear outside it, and
        // clicked through the action instead of an injected touch.
        compose.onNode(hasText("Submit") and hasAnyAncestor(isDialog()))
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Account added.")
        // A fresh UbiAuthCacheService reads the cached accounts for the activity's context, so
        // this checks the saved list rather than on-screen text.
        val cached = UbiAuthCacheService().cachedAccounts(compose.activity).map { it.username }
        assertTrue(cached.toString(), "secure" in cached)
        // The current account must still be the first one: adding caches the other account without
        // switching to it.
        assertEquals(account.username, UbiAuthService.shared().currentAccount.value?.username)
    }
}
