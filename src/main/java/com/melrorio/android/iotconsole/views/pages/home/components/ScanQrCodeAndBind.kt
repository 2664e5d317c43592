/*
 * Turns a scanned value into a UbiQRCode and passes it to the top bar's channel binding, rejecting
 * codes whose product id is a gateway sub-channel.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import android.content.Context
import com.melrorio.android.iotconsole.entities.product.UbiQRCode
import com.melrorio.android.iotconsole.services.error.UbiError

internal suspend fun scanQrCodeAndBind(
    qrCodeValue: String,
    context: Context,
    onNavigate: (String) -> Unit
) {
    UbiQRCode(qrCodeValue).let {
        if (it.productId(context).isGatewaySubChannel()) {
            // The error carries the scanned raw text.
            throw UbiError.InvalidMethodToAddHubEntry(it.raw)
        }
        UbiHomeViewTopBar.`Compose$bindChannel`(context, it, onNavigate)
    }
}
