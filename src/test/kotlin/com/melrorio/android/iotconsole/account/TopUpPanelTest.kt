package com.melrorio.android.iotconsole.account

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.push.ChinaRegionOnStandIn
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.str

/**
 * Issue 12 job 8: on the China region the Me tab's Top Up row opens the top-up panel. The stand-in takes the
 * order and leaves it unpaid; no pay app answers paid here, so the account's balance stays as it was.
 */
@RunWith(RobolectricTestRunner::class)
class TopUpPanelTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(ChinaRegionOnStandIn()).around(compose)

    private fun orders(account: TestAccount) = synchronized(TestStandIns.standIns.store) {
        TestStandIns.standIns.store.table("transactions").filter { it.str("user_id") == account.userId }
            .map { it.str("bank_id") + ":" + it.str("amount") + ":" + it.str("invoice_status") }
    }

    private fun openPanel() {
        compose.onNodeWithText("Top up").performScrollTo().performClick()
        compose.waitForText("I agree to the top-up terms")
    }

    /** The panel's own button, written "Top Up" in its code (the last drawn: the panel sits over the Me tab). */
    private fun submit() = compose.onAllNodes(hasText("Top Up"), useUnmergedTree = true).onLast().performClick()

    @Test
    fun thePanelOrdersByWeChatPayOrAlipayAndNothingIsPaid() {
        val account = TestAccount.create()
        compose.openMeTab(account)

        openPanel()
        submit()
        // No WeChat app on this device: the order stays unpaid and the app says so.
        compose.waitForText("Top-up failed: WeChat is not installed")
        assertEquals(listOf("wechat-app:100.00:pending"), orders(account))
        compose.onNodeWithText("OK").performClick()

        openPanel()
        compose.onAllNodes(isSelectable()).onLast().performClick() // Alipay, the second of the panel's two options
        submit()
        // The Alipay SDK finds no Alipay app to pay with: it answers not paid, shown as failed.
        compose.waitFor(hasText("Top-up failed"))
        assertEquals("alipay-app:100.00:pending", orders(account)[1])
        assertEquals(12.5, account.record.get("balance").asDouble, 0.0)
    }
}
