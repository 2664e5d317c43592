/*
 * Builds a click handler; each call launches a new coroutine in animateScope that reloads QR data
 * into qrDataState, returning at once.
 */
package com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun launchQrReload(
    animateScope: CoroutineScope,
    context: Context,
    qrDataState: MutableState<QRDataState>,
): () -> Unit = {
    animateScope.launch {
        reloadQrDataSuspend(context, qrDataState)
    }
}
