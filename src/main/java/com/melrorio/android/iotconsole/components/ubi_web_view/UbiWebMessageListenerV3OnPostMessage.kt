/*
 * Handles a post message from the H5 page. It replies at once with a null response, reads the
 * title, and opens the scan-code sheet only when the camera and image-reading permissions are both
 * granted. A scanned or typed code is added, with the default query items and a click counter, to
 * the message's url, which is then URL-encoded and passed to onNavigate as an H5 page route. A
 * picked photo is downsampled and run through ML Kit's QR scanner asynchronously. Errors other
 * than user cancellation show an error dialog, and each missing permission group shows its own
 * dialog.
 */
package com.melrorio.android.iotconsole.components.ubi_web_view

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.webkit.WebMessageCompat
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
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModule
import com.melrorio.android.iotconsole.entities.extended_module.defaultQueryItems
import com.melrorio.android.iotconsole.entities.product.UbiQRCode
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * To handle the post message from H5 page.
 *
 * This function answers the H5 page with an empty response, then lets the user scan, type or pick
 * a QR code and opens the H5 page given in the message with the code appended.
 *
 * @param message The incoming web message from the H5 page.
 * @param h5Message A JSON object containing details of the message, the title and url of the H5 page.
 */
@SuppressLint("Recycle")
internal suspend fun UbiWebMessageListenerV3.handlePostMessage(
    message: WebMessageCompat,
    h5Message: JSONObject
) {
    // Prepare a default response message.
    JSONObject().apply {
        put("response", JSONObject.NULL)
        put("timestamp", Date().time)
        // The reply is posted before any sheet or prompt is awaited, so the page is answered
        // without waiting on the user.
        message.ports?.firstOrNull()?.postMessage(WebMessageCompat(toString()))
    }

    // Retrieve the title from the H5 message, falling back to app name if not available.
    val title = try {
        // getString throws when the key is absent, and the catch turns that into the app-name
        // fallback.
        h5Message.getString("title")
    } catch (e: Exception) {
        context.getString(R.string.MelroRio)
    }

    // Collect the permissions that are not granted yet, based on the Android version.
    val permissions =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // From API 33, image access is requested with READ_MEDIA_IMAGES instead of
            // READ_EXTERNAL_STORAGE.
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        }.filter {
            // Only denied permissions are kept, so an empty list means every requested permission
            // is granted.
            PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                context, it
            )
        }

    // Every branch below, including manual entry, is reached only when both permissions are
    // granted.
    if (permissions.isEmpty()) {
        try {
            // A Submit result carries a scanned code, Manually asks for typed input, and Album
            // lets the user pick a photo; any other result does nothing.
            when (val event = scanCodeProviderState.open()) {
                is UbiScanCodeProviderState.Result.Submit -> {
                    val value = UbiQRCode(event.result)
                    // A missing url makes getString throw, which the catch below shows as an error
                    // dialog.
                    val url = h5Message.getString("url")
                    val uri = url.toUri().buildUpon()
                    // Inside this loop, value is the query item's value; after it, value is the
                    // UbiQRCode again.
                    for ((key, value) in UbiExtendedModule.defaultQueryItems(context)) {
                        uri.appendQueryParameter(key, value)
                    }

                    // The counter is incremented before use, so if it holds 2, random=3 is
                    // appended and repeated scans of one code give different URLs.
                    this._clickCount.value += 1
                    uri.appendQueryParameter("code", value.raw)
                    uri.appendQueryParameter("random", this._clickCount.value.toString())
                    // The whole URL is encoded so it fits as one route field, with characters such
                    // as ? and & turned into %3F and %26.
                    onNavigate(
                        UbiNavRoute.viewH5Page.urlVirtualField(
                            title,
                            URLEncoder.encode(uri.build().toString(), StandardCharsets.UTF_8.toString())
                        )
                    )
                }

                is UbiScanCodeProviderState.Result.Manually -> {
                    val prompt = promptProviderState.open(
                        PromptType.Text,
                        null,
                        context.getString(R.string.ScanCode_Manually_Description),
                        "",
                        context.getString(R.string.Input_Placeholder),
                        context.getString(R.string.Submit)
                    )
                    // Handle the prompt submit result.
                    when (prompt) {
                        is UbiPromptProviderState.Result.Submit -> {
                            // This builds the same URL as the scan branch, and any prompt result
                            // other than Submit is ignored.
                            val value = UbiQRCode(prompt.result)
                            val url = h5Message.getString("url")
                            val uri = url.toUri().buildUpon()
                            for ((key, value) in UbiExtendedModule.defaultQueryItems(context)) {
                                uri.appendQueryParameter(key, value)
                            }

                            this._clickCount.value += 1
                            uri.appendQueryParameter("code", value.raw)
                            uri.appendQueryParameter("random", this._clickCount.value.toString())
                            onNavigate(
                                UbiNavRoute.viewH5Page.urlVirtualField(
                                    title,
                                    URLEncoder.encode(uri.build().toString(), StandardCharsets.UTF_8.toString())
                                )
                            )
                        }

                        else -> {}
                    }
                }

                is UbiScanCodeProviderState.Result.Album -> {
                    when (val photoResult = photoPickerState.open()) {
                        is UbiPhotoPickerState.Result.Submit -> {
                            val uri = photoResult.imageUri
                            // Both a null stream and a failed decode end in
                            // MediaAndFilesNotAvailable, which the catch below reports, and use
                            // closes the stream either way.
                            val bmp = context.contentResolver.openInputStream(uri)?.use {
                                val options = BitmapFactory.Options().apply {
                                    // This decodes at a quarter of the width and height, so a
                                    // 4000x3000 photo becomes 1000x750.
                                    inSampleSize = 4
                                }

                                BitmapFactory.decodeStream(it, null, options)
                            } ?: throw UbiError.MediaAndFilesNotAvailable

                            // The bitmap is passed with a rotation of 0 degrees, so it is scanned
                            // as decoded.
                            val image = InputImage.fromBitmap(bmp, 0)
                            val options = BarcodeScannerOptions.Builder()
                                .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()

                            val scanner = BarcodeScanning.getClient(options)
                            val task = scanner.process(image)

                            // The scan finishes after this function returns, so the try/catch does
                            // not cover it. Failure relaunches a suspend handler on the view model
                            // scope, and the complete listener closes the scanner after either
                            // outcome.
                            task.addOnSuccessListener(ScannedQrCodeHandler(this, h5Message, title)::invoke).addOnFailureListener {
                                viewModel.scope.launch {
                                    handleBarcodeFailure(message)
                                }
                            }.addOnCompleteListener { scanner.close() }
                        }
                        else -> {}
                    }
                }

                else -> {}
            }
        } catch (e: Exception) {
            // A user cancellation ends the flow silently.
            if (e !is UbiError.UserCancelled) {
                // Show a dialog with the encountered error.
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            }
        }
    } else {
        // The two checks are independent, so two dialogs appear in turn when both groups are
        // missing.
        if (permissions.contains(Manifest.permission.CAMERA)) {
            // Show a dialog telling that the camera is not available.
            UbiApp.singleton.dialogEventDispatcher.showError(context, UbiError.CameraNotAvailable)
        }

        if (permissions.contains(Manifest.permission.READ_MEDIA_IMAGES) || permissions.contains(
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            // Show a dialog telling that media and files are not available.
            UbiApp.singleton.dialogEventDispatcher.showError(
                context, UbiError.MediaAndFilesNotAvailable
            )
        }
    }
}
