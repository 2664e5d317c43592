/*
 * Opens the app directly on the top-up transactions route, with three paid transactions seeded for
 * a new account, and signs in. It checks that the list is grouped by month with the newest month
 * first, by comparing where text appears in the screen's text. Entries that are not on screen are
 * brought into view by scrolling before they are compared.
 */
package com.melrorio.android.iotconsole.account

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.composeRuleOpening
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.screenText
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.obj

/**
 * Top-up transactions (authed/topup). A custom-region server (the only way the app reaches the stand-in)
 * hides the Me tab's top-up rows (UbiServer.isSupportTopUp), so the page is opened by its link, as a
 * launch intent carries it.
 */
@RunWith(RobolectricTestRunner::class)
class TopUpTransactionsTest {
    /**
     * The rule launches the activity with the route's URI, so signing in ends on the transactions
     * page rather than on the main tabs.
     */
    private val compose = composeRuleOpening(UbiNavRoute.ubiTopUpTransactions.uri())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    @Test
    fun transactionsAreListedByMonth() {
        val account = TestAccount.create()
        synchronized(TestStandIns.standIns.store) {
            val store = TestStandIns.standIns.store
            // Each amount also serves as the trade id, giving T-7.00, T-3.50 and T-2.00. Two
            // entries share the later month and one falls in the month before.
            for ((amount, at) in listOf("7.00" to "2024-04-03T10:00:00Z", "3.50" to "2024-05-20T10:00:00Z", "2.00" to "2024-05-21T10:00:00Z")) {
                store.table("transactions").add(obj("invoice_id" to store.newId(), "amount" to amount, "invoice_status" to "paid", "bank_id" to "alipay-app",
                    "trade_id" to "T-$amount", "trade_token" to "", "user_id" to account.userId, "user_type" to "user", "description" to "Top-up", "created_at" to at))
            }
        }
        compose.signIn(account.username, account.password)
        compose.mainClock.advanceTimeBy(2500)
        compose.waitForText("Top-up history")
        compose.waitForText("T-3.50")
        // Newest month first, each month under its own header.
        val may = compose.screenText()
        // The newer month's header must come first. Within that month, T-2.00, the later of the
        // two entries, must come before T-3.50.
        assertTrue(may, may.indexOf("2024-05") < may.indexOf("T-2.00") && may.indexOf("T-2.00") < may.indexOf("T-3.50"))
        // T-7.00 can start off screen, so the scrollable list is scrolled until that row is shown
        // before the text is read again.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("T-7.00", substring = true))
        val april = compose.screenText()
        // `until` excludes its end, so the older month's header must fall strictly after T-3.50
        // and before T-7.00. That puts it between the two months' entries.
        assertTrue(april, april.indexOf("2024-04") in (april.indexOf("T-3.50") + 1) until april.indexOf("T-7.00"))
    }
}
