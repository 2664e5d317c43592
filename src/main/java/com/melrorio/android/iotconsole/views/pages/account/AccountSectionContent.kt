/*
 * Builds the account rows for balance top-up and the account plan. The top-up rows appear only
 * when the current server supports top-up. Within them, the payment-method row is hidden for the
 * China region. The plan row always appears. When tapped, it fetches the account package module
 * asynchronously and opens that module's entry page in the H5 view, titled with the plan label.
 */
package com.melrorio.android.iotconsole.views.pages.account

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_top_up_provider.UbiTopUpProviderState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.UbiAccountPlan
import com.melrorio.android.iotconsole.entities.account.icon
import com.melrorio.android.iotconsole.entities.extended_module.entryWithDefaultParams
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AccountSectionContent(
    context: Context,
    onNavigate: (String) -> Unit,
    scope: CoroutineScope,
    account: MutableState<UbiAccount>,
    topUpProviderState: State<UbiTopUpProviderState>,
    accountPlan : State<UbiAccountPlan>
) {
    // UbiServer.current(context) is queried for each check, so both conditions follow whichever
    // server is current at composition.
    if (UbiServer.current(context).isSupportTopUp()) {
        PageHelper.BuildInfoListRow(
            label = stringResource(R.string.Account_TopUp),
            value = { AccountBalanceContent(account)() },
            onNavigate = TopUpClick(scope, context, onNavigate, topUpProviderState, account)
        )
        PageHelper.BuildInfoListDivider()
        PageHelper.BuildInfoListRow(
            label = stringResource(R.string.TopUpTransactions),
            onNavigate = remember(onNavigate) { TopUpTransactionsNavigation(onNavigate) }
        )
        PageHelper.BuildInfoListDivider()
        if (!UbiServer.current(context).isRegionChina()) {
            PageHelper.BuildInfoListRow(
                label = stringResource(R.string.TopUpPaymentMethod),
                onNavigate = PaymentClick(scope, context, onNavigate)
            )
            PageHelper.BuildInfoListDivider()
        }
    }

    PageHelper.BuildInfoListRow(
        label = stringResource(R.string.AccountPlan),
        // The plan label is either a string resource id or a plain string
        value = when (accountPlan.value.label) {
            is Int -> context.getString(accountPlan.value.label as Int)
            else -> {
                // Only non-Int labels reach this branch. A String is used as it is, while any
                // other type fails the cast and the label stays at its default.
                var result = ""
                try {
                    result = accountPlan.value.label as String
                } catch (ignored: Exception) {

                }
                result
            }
        },
        icon = accountPlan.value.plan_code.icon) {
        // The fetch runs in a coroutine on the given scope, so navigation happens only after it
        // finishes. A null module skips navigation, and any exception is swallowed.
        scope.launch {
            try {
                val package_module = UbiAuthService.shared().accountPackageModule(context)
                package_module?.let {
                    onNavigate(
                        UbiNavRoute.viewH5Page.urlVirtualField(
                            context.getString(R.string.AccountPlan), URLEncoder.encode(package_module.entryWithDefaultParams(context), StandardCharsets.UTF_8.toString())
                        )
                    )
                }
            } catch (ignored: Exception) {

            }
        }
    }
}
