/*
 * Signs in with an account that needs a second factor and checks that the app asks for an
 * authentication code, accepts it and reaches the signed-in shell. typeCredentials waits for the
 * login form, fills both fields by test tag and presses the login button, so it must run before
 * any code entry.
 */
package com.melrorio.android.iotconsole.start

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 4: two-factor sign-in (job 2, the region, is RegionTest; job 3's error paths are SignInErrorsTest). */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    private fun typeCredentials(username: String, password: String) {
        compose.waitFor(hasTestTag("LoginUi_username"))
        compose.onNodeWithTag("LoginUi_username").performTextInput(username)
        compose.onNodeWithTag("LoginUi_password").performTextInput(password)
        compose.onNodeWithTag("LoginUi_btn_login").performClick()
    }

    @Test
    fun anAccountWithTwoFactorAuthAsksForTheCodeThenSignsIn() {
        typeCredentials("secure", "secure1234")
        compose.waitForText("Two-factor authentication")
        // The code field is found as the editable node showing Authentication code. It is then
        // submitted.
        compose.onNode(hasSetTextAction() and hasText("Authentication code")).performTextInput("246810")
        compose.onNodeWithText("Submit").performClick()
        // AuthedUi may take up to 60 000 ms to appear. Office is then expected on the home page
        // from this account's data.
        compose.waitFor(hasTestTag("AuthedUi"), 60_000)
        compose.waitForText("Office")
    }
}
