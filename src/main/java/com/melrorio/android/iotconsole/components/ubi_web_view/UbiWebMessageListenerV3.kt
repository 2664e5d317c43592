/*
 * Receives JSON messages that a page's JavaScript posts through the WebView message listener and
 * turns each "action" into native work: top-ups, page navigation, pop-over pages, QR scanning by
 * camera, typed entry or a picked photo, text prompts, map marker moves and dismissal.
 * onPostMessage parses the payload on the calling thread, then launches every action in the view
 * model's coroutine scope, where provider states such as the scanner, prompt, photo picker and web
 * view sheet are awaited in turn. Results go back over the first port attached to the message as a
 * JSON object holding "response" and a millisecond "timestamp". Errors other than user
 * cancellation are shown through the app's dialog dispatcher, and neither errors nor cancellations
 * send a reply.
 */
package com.melrorio.android.iotconsole.components.ubi_web_view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState
import com.melrorio.android.iotconsole.components.ubi_top_up_provider.UbiTopUpProviderState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.base.LatLng
import com.melrorio.android.iotconsole.entities.payment.UbiPayment
import com.melrorio.android.iotconsole.entities.payment.makeH5ServiceRecharge
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.utils.ULog
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the screen's provider states and navigation callbacks so that bridge actions can open
 * native UI for the page. onNavigateBack and latLng are optional: when they are null, Dismiss only
 * replies, and UpdateMarker moves nothing but still replies.
 */
class UbiWebMessageListenerV3(
    internal val context: Context,
    internal val viewModel: UbiWebViewModelV3,
    internal val _clickCount: MutableState<Int>,
    internal val scanCodeProviderState: UbiScanCodeProviderState,
    internal val webViewState: UbiWebViewState,
    internal val photoPickerState: UbiPhotoPickerState,
    internal val promptProviderState: UbiPromptProviderState,
    private val topUpProviderState: UbiTopUpProviderState,
    internal val onNavigate: (String) -> Unit,
    internal val onNavigateBack: (() -> Unit)? = null,
    private val latLng: MutableState<LatLng>? = null,
) : WebViewCompat.WebMessageListener {
    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy
    ) {
        ULog("UbiWebView:onPostMessage:${message.data}")
        // A message without string data is dropped silently, with no reply.
        if (message.data == null) {
            return
        }

        // Text that is not a JSON object, such as "[1]" or "hi", throws JSONException here and is
        // dropped with only a log line, so the page's port is never answered.
        val payload = try {
            JSONObject(message.data ?: "{}")
        } catch (error: JSONException) {
            ULog("UbiWebView:onPostMessage:invalid payload")
            return
        }

        // optString yields "" when "action" is missing, which falls to the else branch and shows
        // an unknown-action error.
        val action = payload.optString("action")
        when (action) {
            "PushTopUp" -> {
                viewModel.scope.launch {
                    try {
                        // Region picks the flow: for China, the native top-up provider opens and
                        // its submitted status is returned; elsewhere, a hosted recharge page is
                        // shown in the web view sheet.
                        if (UbiServer.current(context).isRegionChina()) {
                            val response = JSONObject()
                            // The cast requires the listener's context to be an Activity; any
                            // other context throws ClassCastException, which the catch below shows
                            // as an error.
                            val status = topUpProviderState.open(context as Activity)
                            if (status is UbiTopUpProviderState.Result.Submit) {
                                val data = status.status
                                response.put("response", data)
                            } else {
                                // JSONObject.NULL keeps the "response" key present as JSON null,
                                // whereas put with a plain Kotlin null would remove the key.
                                response.put("response", JSONObject.NULL)
                            }
                            response.put("timestamp", java.util.Date().time)
                            ULog("UbiWebView:PushTopUp:${response}")
                            // Only the first port is used; if the message carries no ports, the
                            // null-aware chain skips the send and the page hears nothing.
                            message.ports?.firstOrNull()?.postMessage(WebMessageCompat(response.toString()))
                        } else {
                            val url = UbiPayment.makeH5ServiceRecharge(context)
                            val response = JSONObject()
                            // A null or empty url opens nothing, yet the page still gets the null
                            // reply below.
                            if (url != null) {
                                if (url.isNotEmpty()) {
                                    val title = context.getString(R.string.MelroRio)
                                    webViewState.open(title, url)
                                }
                            }
                            // The page is answered once the recharge sheet is closed, or at once when there is no
                            // page to show (a missing payment module throws instead and shows the error).
                            response.put("response", JSONObject.NULL)
                            response.put("timestamp", java.util.Date().time)
                            ULog("UbiWebView:PushTopUp:${response}")
                            message.ports?.firstOrNull()?.postMessage(WebMessageCompat(response.toString()))
                        }
                    } catch (error: Exception) {
                        // UserCancelled is swallowed with neither dialog nor reply; every other
                        // failure, including one from the region lookup or the recharge url
                        // builder, is shown as an error.
                        when (error) {
                            is UbiError.UserCancelled -> {}
                            else -> {
                                UbiApp.singleton.dialogEventDispatcher.showError(context, error)
                            }
                        }
                    }
                }
            }

            "Custom" -> {
                viewModel.scope.launch {
                    handleCustom(payload, message)
                }
            }

            "PushPage" -> {
                viewModel.scope.launch {
                    handlePushPage(message, payload)
                }
            }

            "PopoverPage" -> {
                viewModel.scope.launch {
                    handlePopoverPage(message, payload)
                }
            }

            "ScanCode" -> {
                viewModel.scope.launch {
                    // On API 33 and later, image access is READ_MEDIA_IMAGES; earlier it is
                    // READ_EXTERNAL_STORAGE. Both camera and image permission must already be
                    // granted, since this code only checks them and never requests them.
                    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
                    } else {
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                    }
                    val denied = permissions.filter { perm ->
                        ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED
                    }
                    // When both kinds are denied, two error dialogs appear one after the other,
                    // and in every denied case the page receives no reply.
                    if (denied.isNotEmpty()) {
                        if (denied.contains(Manifest.permission.CAMERA)) {
                            UbiApp.singleton.dialogEventDispatcher.showError(context, UbiError.CameraNotAvailable)
                        }
                        if (denied.contains(Manifest.permission.READ_MEDIA_IMAGES) || denied.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            UbiApp.singleton.dialogEventDispatcher.showError(context, UbiError.MediaAndFilesNotAvailable)
                        }
                        return@launch
                    }

                    try {
                        // The scanner sheet resolves to a decoded code, a request to type the
                        // code, a request to pick a photo, or any other result, which answers
                        // null.
                        when (val result = scanCodeProviderState.open()) {
                            is UbiScanCodeProviderState.Result.Submit -> {
                                val code = result.result
                                val response = JSONObject()
                                response.put("response", code)
                                response.put("timestamp", java.util.Date().time)
                                message.ports?.firstOrNull()?.postMessage(WebMessageCompat(response.toString()))
                            }

                            is UbiScanCodeProviderState.Result.Manually -> {
                                // The manual-entry prompt has no title and starts from an empty
                                // value.
                                val status = promptProviderState.open(
                                    PromptType.Text,
                                    null,
                                    context.getString(R.string.ScanCode_Manually_Description),
                                    "",
                                    context.getString(R.string.Input_Placeholder),
                                    context.getString(R.string.Submit)
                                )
                                // Any prompt result other than Submit, such as a dismissed prompt,
                                // answers the page with JSON null.
                                if (status is UbiPromptProviderState.Result.Submit) {
                                    val code = status.result
                                    val response = JSONObject()
                                    response.put("response", code)
                                    response.put("timestamp", java.util.Date().time)
                                    message.ports?.firstOrNull()?.postMessage(WebMessageCompat(response.toString()))
                                } else {
                                    val response = JSONObject()
                                    response.put("response", JSONObject.NULL)
                                    response.put("timestamp", java.util.Date().time)
                                    message.ports?.firstOrNull()?.postMessage(WebMessageCompat(response.toString()))
                                }
                            }

                            is UbiScanCodeProviderState.Result.Album -> {
                                val status = photoPickerState.open()
                                if (status is UbiPhotoPickerState.Result.Submit) {
                                    val uri = status.imageUri
                                    // inSampleSize 4 decodes at a quarter of each dimension, so a
                                    // 4000x3000 photo becomes a 1000x750 bitmap, with sixteen
                                    // times fewer pixels.
                                    val options = BitmapFactory.Options().apply { inSampleSize = 4 }
                                    // openInputStream may return null, and decodeStream returns
                                    // null for data it cannot decode; either case leaves bitmap
                                    // null and is reported below as unavailable media.
                                    val stream = context.contentResolver.openInputStream(uri)
                                    val bitmap = stream?.use { BitmapFactory.decodeStream(it, null, options) }
                                    if (bitmap == null) {
                                        throw UbiError.MediaAndFilesNotAvailable
                                    }
                                    // Rotation 0 means the bitmap is scanned exactly as decoded,
                                    // with no orientation correction.
                                    val image = InputImage.fromBitmap(bitmap, 0)
                                    // Detection is limited to QR codes, so other barcode formats
                                    // in the photo are not returned.
                                    val configs = BarcodeScannerOptions.Builder()
                                        .setBarcodeFormats(
                                            Barcode.FORMAT_QR_CODE
                                        )
                                        .build()
                                    val scanner = BarcodeScanning.getClient(configs)
                                    // process runs asynchronously, so this coroutine moves on
                                    // before any result exists and the reply is sent from the
                                    // listeners. Exceptions raised inside those listeners fall
                                    // outside this try. The complete listener closes the scanner
                                    // after either success or failure.
                                    scanner.process(image)
                                        .addOnSuccessListener { barcodes ->
                                            handleBarcodes(message, barcodes)
                                        }
                                        .addOnFailureListener {
                                            viewModel.scope.launch {
                                                handleBarcodeFailure(message)
                                            }
                                        }
                                        .addOnCompleteListener {
                                            scanner.close()
                                        }
                                } else {
                                    viewModel.scope.launch {
                                        handleNoPhotoPicked(message)
                                    }
                                }
                            }

                            else -> {
                                // Results other than the three handled above answer null, so the
                                // page is not left waiting.
                                viewModel.scope.launch {
                                    handleUnhandledScan(message)
                                }
                            }
                        }
                    } catch (error: Exception) {
                        when (error) {
                            is UbiError.UserCancelled -> {}
                            else -> {
                                UbiApp.singleton.dialogEventDispatcher.showError(context, error)
                            }
                        }
                    }
                }
            }

            "ScanAndPushPage" -> {
                viewModel.scope.launch {
                    handleScanAndPushPage(message)
                }
            }

            "UpdateMarker" -> {
                viewModel.scope.launch {
                    try {
                        latLng?.value?.latitude = payload.getString("lat").toDouble()
                        latLng?.value?.longitude = payload.getString("lng").toDouble()
                        val response = JSONObject()
                        response.put("response", JSONObject.NULL)
                        response.put("timestamp", java.util.Date().time)
                        ULog("UbiWebView:UpdateMarker:${response}")
                        message.ports?.firstOrNull()?.postMessage(WebMessageCompat(response.toString()))
                    } catch (error: Exception) {
                        UbiApp.singleton.dialogEventDispatcher.showError(context, error)
                    }
                }
            }

            "Prompt" -> {
                viewModel.scope.launch {
                    handlePrompt(payload, message)
                }
            }

            "Dismiss" -> {
                viewModel.scope.launch {
                    handleDismiss(message)
                }
            }

            else -> {
                viewModel.scope.launch {
                    // An unknown action is shown as an error and the page gets no reply.
                    UbiApp.singleton.dialogEventDispatcher.showError(context, UbiError.UnexpectedWithMessage("unknown bridge action"))
                }
            }
        }
    }

    // Replies to the page through the first port of the message
    private fun postResponse(message: WebMessageCompat, response: Any?) {
        // A Kotlin null response would drop the key here, so callers pass JSONObject.NULL for an
        // empty answer. The timestamp is epoch milliseconds from the device clock.
        val body = JSONObject()
        body.put("response", response)
        body.put("timestamp", java.util.Date().time)
        message.ports?.firstOrNull()?.postMessage(WebMessageCompat(body.toString()))
    }

    /**
     * Acknowledges any Custom payload with a null reply after logging it; no field of the payload
     * is read.
     */
    private suspend fun handleCustom(payload: JSONObject, message: WebMessageCompat) {
        ULog("UbiWebView:Custom:${payload}")
        postResponse(message, JSONObject.NULL)
    }

    private suspend fun handlePushPage(message: WebMessageCompat, payload: JSONObject) {
        // Replies, then opens the url (with the default query items) as an H5 page route.
        openH5Page(message, payload, this)
    }

    /**
     * The title is optional and becomes "" when absent, but a missing "url" throws JSONException,
     * which is shown as an error. The reply is posted only after open returns.
     */
    private suspend fun handlePopoverPage(message: WebMessageCompat, payload: JSONObject) {
        try {
            webViewState.open(payload.optString("title"), payload.getString("url"))
            postResponse(message, JSONObject.NULL)
        } catch (error: Exception) {
            if (error !is UbiError.UserCancelled) {
                UbiApp.singleton.dialogEventDispatcher.showError(context, error)
            }
        }
    }

    /**
     * A submitted code is handed to onNavigate as the route and then echoed back to the page; any
     * other scanner result navigates nowhere and answers null.
     */
    private suspend fun handleScanAndPushPage(message: WebMessageCompat) {
        try {
            val result = scanCodeProviderState.open()
            if (result is UbiScanCodeProviderState.Result.Submit) {
                onNavigate(result.result)
                postResponse(message, result.result)
            } else {
                postResponse(message, JSONObject.NULL)
            }
        } catch (error: Exception) {
            if (error !is UbiError.UserCancelled) {
                UbiApp.singleton.dialogEventDispatcher.showError(context, error)
            }
        }
    }

    /**
     * An empty or missing title becomes null for the prompt, while a missing message or value is
     * passed as the empty string. A submitted text is returned as is; any other outcome answers
     * null.
     */
    private suspend fun handlePrompt(payload: JSONObject, message: WebMessageCompat) {
        try {
            val status = promptProviderState.open(
                PromptType.Text,
                payload.optString("title").ifEmpty { null },
                payload.optString("message"),
                payload.optString("value"),
                context.getString(R.string.Input_Placeholder),
                context.getString(R.string.Submit)
            )
            if (status is UbiPromptProviderState.Result.Submit) {
                postResponse(message, status.result)
            } else {
                postResponse(message, JSONObject.NULL)
            }
        } catch (error: Exception) {
            if (error !is UbiError.UserCancelled) {
                UbiApp.singleton.dialogEventDispatcher.showError(context, error)
            }
        }
    }

    /**
     * Navigation back happens before the reply, and the reply is sent even when no back callback
     * was given.
     */
    private fun handleDismiss(message: WebMessageCompat) {
        onNavigateBack?.invoke()
        postResponse(message, JSONObject.NULL)
    }

    /**
     * Only the first barcode ML Kit lists is reported, so a photo with two QR codes yields just
     * one. An empty list, or a code whose raw value is null, answers JSON null.
     */
    private fun handleBarcodes(message: WebMessageCompat, barcodes: List<Barcode>) {
        val code = barcodes.firstOrNull()?.rawValue
        postResponse(message, code ?: JSONObject.NULL)
    }

    /**
     * Answers null when ML Kit fails to process the picked photo, so the page still gets a reply.
     */
    internal fun handleBarcodeFailure(message: WebMessageCompat) {
        postResponse(message, JSONObject.NULL)
    }

    /**
     * Answers null when the photo picker closes without a submitted image.
     */
    private fun handleNoPhotoPicked(message: WebMessageCompat) {
        postResponse(message, JSONObject.NULL)
    }

    /**
     * Answers null for scanner results this listener does not handle.
     */
    private fun handleUnhandledScan(message: WebMessageCompat) {
        postResponse(message, JSONObject.NULL)
    }
}
