/*
 * Maps an Alipay result to a status code and a message and passes both to onSubmit. The status
 * code goes through unchanged in every branch.
 */
package com.melrorio.android.iotconsole.components.ubi_top_up_provider

import android.content.Context

import com.melrorio.android.iotconsole.R

internal fun handleAliPayResult(
    payResult: Map<String, String>,
    onSubmit: (paymentStatus: String, message: String) -> Unit,
    localContext: Context,
) {
    // Processing pay Results
    val status = getAliPayResultStatus(payResult.toString())
    when (status) {
        "9000" -> {
            // On 9000 the message is the whole result map's toString text, in {key=value, ...}
            // form, not a localized string.
            val successMsg = payResult.toString()
            onSubmit(status, successMsg)
        }
        // User turned off the Ali Pay Interface
        "6001" -> {
            val cancelMsg = localContext.getString(R.string.Account_TopUp_Cancel)
            onSubmit(status, cancelMsg)
        }
        else -> {
            // Any other code, including an unrecognized one, reports the generic failure string.
            val paymentFailedMsg = localContext.getString(R.string.Account_TopUp_Failed)
            onSubmit(status, paymentFailedMsg)
        }
    }
}
