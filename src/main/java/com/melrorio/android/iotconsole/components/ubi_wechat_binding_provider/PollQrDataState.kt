package com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Reloads the QR data, then waits in one-second steps for as long as it stays valid.
internal suspend fun CoroutineScope.pollQrDataState(
    context: Context,
    qrDataState: MutableState<QRDataState>
) {
    reloadQrData(qrDataState, context)
    // Do-while waits at least one second even if the reload left the state not Valid.
    do {
        delay(1_000)
    } while (qrDataState.value is QRDataState.Valid)
}
