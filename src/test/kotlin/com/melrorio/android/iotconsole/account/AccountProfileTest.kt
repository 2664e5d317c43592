/*
 * Drives the profile page of a freshly created TestAccount: binding an e-mail with the code the
 * TestStandIns server recorded, refusing a malformed address and a wrong code, and opening and
 * closing the delete-account web page. Each test makes its own account, so changes to one server
 * record stay out of the other tests. openProfileWithoutEmail blanks the e-mail first. enterEmail
 * must run before submitCode, because the code field appears only after Next. Checks read both the
 * screen and the account record on the server.
 */
package com.melrorio.android.iotconsole.account

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.screenText
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.views.pages.account.account_profile.ubiWebViewState
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Me tab -> Profile (authed/profile). A custom-region server (the only way the app reaches the stand-in)
 * offers no mobile or WeChat binding: those rows are hidden there (UbiServer.isSupportBindingMobile/isSupportWechat).
 */
@RunWith(RobolectricTestRunner::class)
class AccountProfileTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * AppSetupRule is the outer rule, so its setup runs before the activity rule launches
     * MainActivity and its teardown runs after the activity closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    /** An account with no e-mail bound yet, on its profile page. */
    private fun openProfileWithoutEmail(): TestAccount {
        val account = TestAccount.create()
        // Blank values keep the keys present, so a later get("email").asString reads an empty
        // string instead of failing on a missing key.
        account.record.addProperty("email", "")
        account.record.addProperty("email_status", "")
        compose.openMeTab(account)
        compose.onNodeWithText("Profile").performScrollTo().performClick()
        compose.waitForText("Push key")
        return account
    }

    private fun enterEmail(email: String) {
        compose.onNodeWithText("Email").performClick()
        compose.waitForText("Enter the email address to bind")
        // onNode expects exactly one editable field on the dialog and fails if several match.
        compose.onNode(hasSetTextAction()).performTextInput(email)
        compose.onNodeWithText("Next").performClick()
    }

    private fun submitCode(code: String) {
        // onLast takes the last editable node in the tree, which the test treats as the code
        // entry.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(code)
        compose.onNodeWithText("Verify").performClick()
        // The flow pauses 500 ms (composition clock) before it sends the code.
        compose.mainClock.advanceTimeBy(1000)
    }

    @Test
    fun bindEmailWithTheCodeTheServerSent() {
        val account = openProfileWithoutEmail()
        val email = "new${account.userId}@example.com"
        enterEmail(email)
        compose.waitForText("A verification code will be sent to $email.")
        compose.onNodeWithText("Send code", substring = true).performClick()
        // The server keeps the code it sent per user and channel; polling for up to 10 s waits for
        // the send request to land before the code is read.
        compose.waitUntil(10_000) { TestStandIns.standIns.sentCode(account.userId, "email") != null }
        submitCode(TestStandIns.standIns.sentCode(account.userId, "email")!!)

        compose.waitForText("Email bound")
        assertEquals(email, account.record.get("email").asString)
        compose.waitForText(email)
    }

    @Test
    fun anInvalidEmailOrAWrongCodeIsRefused() {
        val account = openProfileWithoutEmail()
        enterEmail("not-an-email")
        compose.waitForText("[6025] Invalid parameters")
        // A null recorded code shows the bad address was refused before any code was sent.
        assertNull(TestStandIns.standIns.sentCode(account.userId, "email"))
        compose.onNodeWithText("OK").performClick()

        enterEmail("other${account.userId}@example.com")
        compose.onNodeWithText("Send code", substring = true).performClick()
        compose.waitUntil(10_000) { TestStandIns.standIns.sentCode(account.userId, "email") != null }
        // Any code other than the recorded one is refused, and the record's e-mail must stay
        // empty.
        submitCode("000000")
        compose.waitForText("Permission denied")
        assertEquals("", account.record.get("email").asString)
    }

    @Test
    fun pushKeyShownAndDeleteAccountOpensItsPage() {
        compose.openMeTab(TestAccount.create())
        compose.onNodeWithText("Profile").performScrollTo().performClick()
        compose.waitForText("[Unbound]")
        compose.onNodeWithText("Delete account").performScrollTo().performClick()
        compose.waitForText("Loading")
        // The delete page is shown through the shared ubiWebViewState, so the test reads its
        // presented flag and URL directly.
        assertTrue(ubiWebViewState.value.isPresented.value)
        val url = ubiWebViewState.value.initString.value
        // The URL must end with token_id set to the session token held by UbiAuthService.
        assertTrue(url, url.endsWith("token_id=${UbiAuthService.shared().token}"))
        // The page closes with its close button.
        compose.clickIconBeside("Delete account")
        // isPresented turning false confirms the icon beside the title dismissed the page.
        compose.waitUntil(10_000) { !ubiWebViewState.value.isPresented.value }
    }
}
