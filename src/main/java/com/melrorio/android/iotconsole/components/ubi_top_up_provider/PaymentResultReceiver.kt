/*
 * Turns a broadcast carrying a paymentSuccess extra into an onSubmit call, reporting success as
 * 9000, the same code handleAliPayResult passes on success. The raw extra is also written into the
 * Compose state paymentSuccess, so composables that read it recompose on each broadcast.
 */
package com.melrorio.android.iotconsole.components.ubi_top_up_provider

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.R

/**
 * paymentSuccess status
 * 0  success
 * -2 cancel
 */
class PaymentResultReceiver(
    private val onSubmit: (paymentStatus: String, message: String) -> Unit,
    private val localContext: Context,
    private val paymentSuccess: MutableState<String>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or a missing extra becomes an empty string, which falls to the failure
        // branch.
        val result = intent?.getStringExtra("paymentSuccess") ?: ""
        // Set before onSubmit, so the state already holds the new value when the callback runs.
        paymentSuccess.value = result
        when (result) {
            "0" -> {
                val successMsg = localContext.getString(R.string.Account_TopUp_Success)
                onSubmit("9000", successMsg)
            }
            // paymentSuccess == "-2" -> cancel
            "-2" -> {
                val cancelMsg = localContext.getString(R.string.Account_TopUp_Cancel)
                // Cancel and failure both report 2000, so only the message tells them apart.
                onSubmit("2000", cancelMsg)
            }
            // error
            else -> {
                val paymentFailedMsg = localContext.getString(R.string.Account_TopUp_Failed)
                onSubmit("2000", paymentFailedMsg)
            }
        }
    }
}
