package com.melrorio.android.iotconsole.views.pages.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.account.UbiAccount

class AccountBalanceContent(private val account: MutableState<UbiAccount>) {

    @Composable
    operator fun invoke() {
        // Renders AccountBalance with the same shared account state held here.
        AccountBalance(account)
    }
}
