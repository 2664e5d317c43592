/*
 * Click handler for topping up the account that picks its path by server region on every click.
 * The work runs in a launched coroutine, so the click returns at once.
 */
package com.melrorio.android.iotconsole.views.pages.account

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.components.ubi_top_up_provider.UbiTopUpProviderState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.views.PayRequestModule
import com.melrorio.android.iotconsole.views.handlePayRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TopUpClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val topUpProviderState: State<UbiTopUpProviderState>,
    private val account: MutableState<UbiAccount>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The region is read at click time, so a server change applies to the next click;
            // China-region servers take the top-up provider path, and all others take the Recharge
            // pay request.
            if (UbiServer.current(context).isRegionChina()) {
                onClickTopUp(context, topUpProviderState, account)
            } else {
                handlePayRequest(context, onNavigate, PayRequestModule.Recharge)
            }
        }
    }
}
