package com.melrorio.android.iotconsole.start

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.services.UbiLocalStorageService.LocalStorageKey
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2-4: region, sign-in with username and password, and two-factor sign-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    private fun stored(key: LocalStorageKey) = UbiLocalStorageService.singleton.getString(key)

    private fun typeCredentials(username: String, password: String) {
        compose.waitFor(hasTestTag("LoginUi_username"))
        compose.onNodeWithTag("LoginUi_username").performTextInput(username)
        compose.onNodeWithTag("LoginUi_password").performTextInput(password)
        compose.onNodeWithTag("LoginUi_btn_login").performClick()
    }

    /** Waits for the error alert with [text] and closes it. */
    private fun dismissError(text: String) {
        compose.waitForText(text)
        clickText("OK")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Clicks through the node's click action: after one dialog closes over another, Robolectric can
     * hand injected touches to a window that is going away.
     */
    private fun clickText(text: String) =
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /** Opens the region list from the login screen's region link (labelled with the current region). */
    private fun openRegions(currentLabel: String) {
        compose.waitForText(currentLabel)
        clickText(currentLabel)
        compose.waitForText("iot-global.example")
    }

    private fun enterCustomServer(currentLabel: String, url: String) {
        openRegions(currentLabel)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Region enter custom"))
        clickText("Region enter custom")
        compose.waitForText("Regions Custom Description")
        customServerField().performTextReplacement(url)
        clickText("Submit")
    }

    /** The custom server panel's text field (the login fields carry their own tags). */
    private fun customServerField() =
        compose.onNode(hasSetTextAction() and hasTestTag("LoginUi_username").not() and hasTestTag("LoginUi_password").not())




    @Test
    fun anAccountWithTwoFactorAuthAsksForTheCodeThenSignsIn() {
        typeCredentials("secure", "secure1234")
        compose.waitForText("FA Title")
        compose.onNode(hasSetTextAction() and hasText("FA Placeholder Auth App")).performTextInput("246810")
        compose.onNodeWithText("Submit").performClick()
        compose.waitFor(hasTestTag("AuthedUi"), 60_000)
        compose.waitForText("Office")
    }

}
