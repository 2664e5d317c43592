package com.melrorio.android.iotconsole.views.pages.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_top_up_provider.AccountBalance
import com.melrorio.android.iotconsole.entities.account.UbiAccount

class AccountBalanceContent(private val account: MutableState<UbiAccount>) {

    @Composable
    operator fun invoke() {
        // AccountBalance reads the signed-in account from UbiAuthService, which the page reloads
        // along with the account held here.
        AccountBalance()
    }
}
