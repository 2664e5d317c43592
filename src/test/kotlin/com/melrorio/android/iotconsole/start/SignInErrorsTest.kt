/*
 * Checks two failed sign-ins on the login screen: the server's reply to a wrong password, and the
 * refusal of an empty password. dismissError waits for an alert, presses OK through its semantics
 * action, and waits until no node contains the message, so each next step starts with the alert
 * gone. The test ends still on the login screen, with no token stored.
 */
package com.melrorio.android.iotconsole.start

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.services.UbiLocalStorageService.LocalStorageKey
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 6 job 3, its error paths: a wrong password and an empty field. */
@RunWith(RobolectricTestRunner::class)
class SignInErrorsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    /** Waits for the error alert with [text] and closes it. */
    private fun dismissError(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText("OK").performSemanticsAction(SemanticsActions.OnClick)
        // substring = true makes the wait also cover nodes whose text only contains the message.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aWrongPasswordShowsTheServersErrorAndAnEmptyFieldIsRefused() {
        compose.waitFor(hasTestTag("LoginUi_username"))
        compose.onNodeWithTag("LoginUi_username").performTextInput("demo")
        compose.onNodeWithTag("LoginUi_password").performTextInput("wrong")
        compose.onNodeWithTag("LoginUi_btn_login").performClick()
        // The test waits for the alert's OK button first, then checks the message itself.
        compose.waitForText("OK")
        dismissError("Wrong username or password")

        // An empty password is refused before any call.
        compose.onNodeWithTag("LoginUi_password").performTextReplacement("")
        // The username demo stays filled and only the password is emptied, so the [6018] error
        // comes from the empty password alone.
        compose.onNodeWithTag("LoginUi_btn_login").performClick()
        dismissError("[6018] Sign-in information is empty")
        assertTrue(compose.onAllNodes(hasTestTag("LoginUi_username")).fetchSemanticsNodes().isNotEmpty())
        // No stored token shows that neither attempt signed in.
        assertNull(UbiLocalStorageService.singleton.getString(LocalStorageKey.TOKEN))
    }
}
