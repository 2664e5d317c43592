/*
 * Click handler that sends the top-up transactions route to the navigation callback on each call.
 */
package com.melrorio.android.iotconsole.views.pages.account

import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

class TopUpTransactionsNavigation(
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate(UbiNavRoute.ubiTopUpTransactions.route)
    }
}
