/*
 * Click handler usable wherever a () -> Unit is expected: each call launches a coroutine in the
 * given scope that starts the Payment pay request with the navigation callback.
 */
package com.melrorio.android.iotconsole.views.pages.account

import android.content.Context
import com.melrorio.android.iotconsole.views.PayRequestModule
import com.melrorio.android.iotconsole.views.handlePayRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PaymentClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            handlePayRequest(context, onNavigate, PayRequestModule.Payment)
        }
    }
}
