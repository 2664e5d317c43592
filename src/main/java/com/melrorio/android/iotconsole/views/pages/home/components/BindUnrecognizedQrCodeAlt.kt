/*
 * Builds a UbiQRCode from fixed message text and binds it through the top bar's channel flow,
 * unless its product id is a gateway sub-channel.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import android.content.Context
import com.melrorio.android.iotconsole.entities.product.UbiQRCode
import com.melrorio.android.iotconsole.services.error.UbiError

internal suspend fun bindUnrecognizedQrCodeAlt(
    context: Context,
    onNavigate: (String) -> Unit
) {
    UbiQRCode("No QRCode recognized.").let {
        if (it.productId(context).isGatewaySubChannel()) {
            // Throwing here means bindChannel is never reached for sub-channel codes.
            throw UbiError.InvalidMethodToAddHubEntry(it.raw)
        }
        UbiHomeViewTopBar.`Compose$bindChannel`(context, it, onNavigate)
    }
}
