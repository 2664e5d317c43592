/*
 * Tests binding a mobile number from the profile page with ChinaRegionOnStandIn in the rule chain.
 * openProfile, enterMobile and sendAndSubmitCode are called in that order. Each one waits for the
 * screen the next one needs. Both outcomes are checked in the account's server record: a success
 * stores the number, and a refusal leaves "mobile" as an empty string.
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
import com.melrorio.android.iotconsole.push.ChinaRegionOnStandIn
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 12 job 4: Profile -> Mobile on the China region (the only one that binds a mobile number). */
@RunWith(RobolectricTestRunner::class)
class MobileBindingTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The compose rule is innermost, so the activity starts only after the setup and region rules
     * have taken effect.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(ChinaRegionOnStandIn()).around(compose)

    /** An account with no mobile bound yet (as seeded), on its profile page. */
    private fun openProfile(): TestAccount {
        val account = TestAccount.create()
        compose.openMeTab(account)
        compose.onNodeWithText("Profile").performScrollTo().performClick()
        // "Push key" shows only on the loaded profile page, so it serves as the signal that the
        // page is ready.
        compose.waitForText("Push key")
        return account
    }

    private fun enterMobile(number: String) {
        compose.onNodeWithText("Mobile").performClick()
        compose.waitForText("Enter the mobile number to bind")
        // The number entry step has one text field, so the single node with a set-text action is
        // the number field.
        compose.onNode(hasSetTextAction()).performTextInput(number)
        compose.onNodeWithText("Next").performClick()
    }

    /**
     * [code] maps the code that the server recorded to the text typed in. Passing `{ it }` types
     * the real code; passing a constant types a wrong one.
     */
    private fun sendAndSubmitCode(account: TestAccount, code: (String) -> String) {
        compose.onNodeWithText("Send code", substring = true).performClick()
        // sentCode stays null until the server has stored a code for this user on the "mobile"
        // channel. Waiting for it keeps the code from being read before it exists.
        compose.waitUntil(10_000) { TestStandIns.standIns.sentCode(account.userId, "mobile") != null }
        // More than one field can accept text at this step, and the code field is taken to be the
        // last one.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(code(TestStandIns.standIns.sentCode(account.userId, "mobile")!!))
        compose.onNodeWithText("Verify").performClick()
        // The flow pauses 500 ms (composition clock) before it sends the code.
        compose.mainClock.advanceTimeBy(1000)
    }

    @Test
    fun bindMobileWithTheCodeTheServerSent() {
        val account = openProfile()
        enterMobile("13800138000")
        compose.waitForText("A verification code will be sent to 13800138000.")
        sendAndSubmitCode(account) { it }

        compose.waitForText("Mobile number bound")
        // After a successful verify, the account's server record holds the bound number.
        assertEquals("13800138000", account.record.get("mobile").asString)
        compose.waitForText("13800138000")
    }

    @Test
    fun anInvalidNumberOrAWrongCodeIsRefused() {
        val account = openProfile()
        // A five-digit number is refused with error 6025 before any code is sent, which the null
        // sentCode below confirms.
        enterMobile("12345")
        compose.waitForText("[6025] Invalid parameters")
        assertNull(TestStandIns.standIns.sentCode(account.userId, "mobile"))
        // The alert is dismissed so the same flow can start again with a valid number.
        compose.onNodeWithText("OK").performClick()

        enterMobile("13900139000")
        // "000000" is typed in place of the code the server sent. Verification fails with
        // Permission denied and the record's mobile stays an empty string.
        sendAndSubmitCode(account) { "000000" }
        compose.waitForText("Permission denied")
        assertEquals("", account.record.get("mobile").asString)
    }
}
