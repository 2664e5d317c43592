package com.melrorio.android.iotconsole.components.ubi_web_view

import android.net.Uri

import com.google.mlkit.vision.barcode.common.Barcode

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModule
import com.melrorio.android.iotconsole.entities.extended_module.defaultQueryItems
import com.melrorio.android.iotconsole.entities.product.UbiQRCode
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.launch

import org.json.JSONObject

// call back of qr code scanner to handle qr code
internal class ScannedQrCodeHandler(
    private val listener: UbiWebMessageListenerV3,
    private val h5Message: JSONObject,
    private val title: String
) : (List<Barcode>) -> Unit {
    override fun invoke(barcodes: List<Barcode>) {
        // this is call back function when qr code scanned
        val qrCodeValue: String? = barcodes.firstOrNull()?.rawValue // extract real qr code
        // start task in viewmodel to handle qr code
        if (qrCodeValue != null) {
            listener.viewModel.scope.launch {
                // always take first qr code if there are multiple qr codes
                // navigate to h5 page with qr code as a query item
                val qrCode = UbiQRCode(qrCodeValue)
                // we need to handle parameters in url and append qr code to it
                // put parameters of url as query items and re-create a url then navigate to h5 page
                val url: Uri = Uri.parse(h5Message.getString("url")) // if missing, throw exception
                val builder = url.buildUpon()
                val defaultQueryItems = UbiExtendedModule.Companion.defaultQueryItems(listener.context)
                for (queryItem in defaultQueryItems) {
                    // Appending keeps any query items already in the url; a key present in both
                    // appears twice.
                    builder.appendQueryParameter(queryItem.first, queryItem.second)
                }
                val q = qrCode.raw
                // The count goes up before it is read, so each scan appends a new random value (4
                // after 3). Repeated scans of one code then give distinct URLs.
                listener._clickCount.value += 1
                // append code query to h5Message url
                builder.appendQueryParameter("code", q)
                // append random query to h5Message url
                val random = listener._clickCount.value
                builder.appendQueryParameter("random", random.toString())
                val newUrl = builder.build().toString()
                // uri encode newUrl so it can be passed as a route argument
                val encodedUrl = URLEncoder.encode(newUrl, StandardCharsets.UTF_8.toString())
                listener.onNavigate(UbiNavRoute.Companion.viewH5Page.urlVirtualField(title, encodedUrl))
            }
        } else {
            listener.viewModel.scope.launch {
                UbiApp.Companion.singleton.dialogEventDispatcher.showError(
                    context = listener.context,
                    error = UbiError.InvalidQRCode("No QRCode recognized.")
                )
            }
        }
    }
}
