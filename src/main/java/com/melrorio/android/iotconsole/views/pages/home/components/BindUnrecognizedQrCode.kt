/*
 * Wraps fixed message text in a UbiQRCode and hands it to the top bar's channel binding, unless
 * its product id marks a gateway sub-channel.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import android.content.Context
import com.melrorio.android.iotconsole.entities.product.UbiQRCode
import com.melrorio.android.iotconsole.services.error.UbiError

internal suspend fun bindUnrecognizedQrCode(
    context: Context,
    onNavigate: (String) -> Unit
) {
    UbiQRCode("No QRCode recognized.").let {
        if (it.productId(context).isGatewaySubChannel()) {
            // Sub-channel codes stop here, and the thrown error carries the code's raw text.
            throw UbiError.InvalidMethodToAddHubEntry(it.raw)
        }
        UbiHomeViewTopBar.`Compose$bindChannel`(context, it, onNavigate)
    }
}
