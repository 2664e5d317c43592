/*
 * Hides the extra context action menu and starts the pay request flow for the account packages
 * module. Both steps run inside a coroutine launched on the given scope, so the click handler
 * itself returns at once.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.views.PayRequestModule
import com.melrorio.android.iotconsole.views.handlePayRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AccountPackagesClickAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onNavigate: (String) -> Unit,
    private val additionalContextActionMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            additionalContextActionMenuExpanded.value = false
            // handlePayRequest receives the caller's navigation callback and the context, so any
            // screen change it makes goes through the same onNavigate as the other menu actions.
            handlePayRequest(
                context = context,
                onNavigate = onNavigate,
                module = PayRequestModule.AccountPackages
            )
        }
    }
}
