/*
 * Suspending adapter over reloadQrData with the arguments swapped, so a coroutine launched as in
 * launchQrReload can call it.
 */
package com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.reloadQrDataSuspend(
    context: Context,
    qrDataState: MutableState<QRDataState>
) {
    reloadQrData(qrDataState, context)
}
