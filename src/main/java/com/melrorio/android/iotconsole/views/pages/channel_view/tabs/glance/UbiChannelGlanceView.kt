/*
 * Attaches a hub entry to a channel from a QR code, and builds the channel glance page that offers
 * this action in its menu. onClickAttachHubEntry suspends through the scanner, an optional typed
 * prompt or a photo decoded with ML Kit, then turns the text into a UbiHubEntry, attaches it on
 * the IO dispatcher, reports the outcome and broadcasts ChannelsChanged. UbiChannelGlanceView
 * collects five file-level state flows, rebuilds the page menu whenever the channel or the event
 * counter changes, and renders the content inside a pull-to-refresh box. The same flow instances
 * are shared by every composition of the view in the process.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance

import android.content.Context
import android.graphics.BitmapFactory

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_channels_provider.UbiChannelsProviderState
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_gateways_provider.UbiGatewaysProviderState
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.AttachHubChannelResult
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.attachHubChannels
import com.melrorio.android.iotconsole.entities.channel.v2.isSupportHubChannels
import com.melrorio.android.iotconsole.entities.hub.UbiHubEntry
import com.melrorio.android.iotconsole.entities.product.UbiQRCode
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.channel_view.menuItems
import com.melrorio.android.iotconsole.views.pages.channel_view.menu.UbiChannelPageMenuItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import kotlin.coroutines.resume

/**
 * Each provider state is held in one top-level MutableStateFlow and exposed read-only, so every
 * UbiChannelGlanceView reads the same instances through collectAsState.
 */
private val ubiScanCodeProviderStateFlow = MutableStateFlow(UbiScanCodeProviderState())
private val ubiScanCodeProviderState: StateFlow<UbiScanCodeProviderState> = ubiScanCodeProviderStateFlow.asStateFlow()
private val ubiPromptProviderStateFlow = MutableStateFlow(UbiPromptProviderState())
private val ubiPromptProviderState: StateFlow<UbiPromptProviderState> = ubiPromptProviderStateFlow.asStateFlow()
private val ubiPhotoPickerStateFlow = MutableStateFlow(UbiPhotoPickerState())
private val ubiPhotoPickerState: StateFlow<UbiPhotoPickerState> = ubiPhotoPickerStateFlow.asStateFlow()
private val ubiGatewaysProviderStateFlow = MutableStateFlow(UbiGatewaysProviderState())
private val ubiGatewaysProviderState: StateFlow<UbiGatewaysProviderState> = ubiGatewaysProviderStateFlow.asStateFlow()
private val ubiChannelsProviderStateFlow = MutableStateFlow(UbiChannelsProviderState())
private val ubiChannelsProviderState: StateFlow<UbiChannelsProviderState> = ubiChannelsProviderStateFlow.asStateFlow()

/**
 * Attaches one hub entry to the channel, read from a scanned, typed or photographed QR code.
 */
suspend fun onClickAttachHubEntry(
    context: Context,
    scanCodeProviderState: State<UbiScanCodeProviderState>,
    promptProviderState: State<UbiPromptProviderState>,
    photoPickerState: State<UbiPhotoPickerState>,
    channel: UbiChannel,
) {
    try {
        // Suspends until the scan panel returns; Submit, Manually and Album each lead to their own
        // input path, and any other result is treated as a cancel.
        val result = scanCodeProviderState.value.open()
        // Each branch below either assigns data or throws, so the value given to UbiQRCode always
        // comes from the scanner, the prompt or the photo decoder.
        var data = ""
        when (result) {
            is UbiScanCodeProviderState.Result.Submit -> data = result.result
            is UbiScanCodeProviderState.Result.Manually -> {
                // A prompt that does not end in Submit throws UserCancelled, which the catch block
                // drops without showing an error.
                val text = promptProviderState.value.open(
                    PromptType.Text,
                    null,
                    context.getString(R.string.ScanCode_Manually_Description),
                    "",
                    context.getString(R.string.Input_Placeholder),
                    context.getString(R.string.Submit)
                )
                when (text) {
                    is UbiPromptProviderState.Result.Submit -> data = text.result
                    else -> throw UbiError.UserCancelled
                }
            }
            is UbiScanCodeProviderState.Result.Album -> {
                // Only a Submit result carries an image URI; any other picker result ends the flow
                // as a cancel.
                val photosResult = photoPickerState.value.open()
                when (photosResult) {
                    is UbiPhotoPickerState.Result.Submit -> {
                        val decodingOptions = BitmapFactory.Options().apply {
                            // Decodes at one quarter of the width and height, so a 4000x3000 photo
                            // becomes a 1000x750 bitmap with 1/16 of the pixels, which keeps
                            // memory use low.
                            inSampleSize = 4
                        }
                        // The elvis covers both a null stream and a null bitmap from decodeStream,
                        // so either case throws MediaAndFilesNotAvailable.
                        val bitmap = context.contentResolver
                            .openInputStream(photosResult.imageUri)?.use { inputStream ->
                                BitmapFactory.decodeStream(inputStream, null, decodingOptions)
                            } ?: throw UbiError.MediaAndFilesNotAvailable
                        // A rotation of 0 passes the bitmap to the scanner exactly as decoded.
                        val image = InputImage.fromBitmap(bitmap, 0)
                        // Scanner options
                        val options = BarcodeScannerOptions.Builder()
                            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                            .build()
                        // Limited to the QR code format, so other barcode types in the photo are
                        // ignored.
                        val scanner = BarcodeScanning.getClient(options)
                        // Wait for the scan result before it is used below
                        data = try { suspendCancellableCoroutine { continuation ->
                            scanner.process(image)
                                .addOnSuccessListener { barcodes ->
                                    val barcode = barcodes.firstOrNull()
                                    // Only the first detected code is used. When nothing is found
                                    // the continuation resumes with fixed text instead of
                                    // throwing, so that text goes on to UbiQRCode.
                                    continuation.resume(barcode?.rawValue ?: "No QRCode recognized.")
                                }
                                .addOnFailureListener {
                                    // A scan failure resumes with the same fixed text as an empty
                                    // result, so both cases follow the same path below.
                                    continuation.resume("No QRCode recognized.")
                                }
                        } } finally {
                            // Runs whether the continuation resumed or the coroutine was
                            // cancelled, so the scanner client is closed exactly once per photo.
                            scanner.close()
                        }
                    }
                    else -> throw UbiError.UserCancelled
                }
            }
            else -> throw UbiError.UserCancelled
        }
        // Any exception thrown while parsing the code or building the entry lands in the catch
        // block and is shown as an error.
        val code = UbiQRCode(data)
        val entry = UbiHubEntry.fromQRCode(context, code)
        // Loading is shown and then held for 500 ms before the attach call starts.
        UbiApp.singleton.dialogEventDispatcher.showLoading()
        delay(500)
        // The network or storage work runs on Dispatchers.IO with a one-element list, and its
        // result comes back to the caller's context for the UI calls below.
        val attachResult = withContext(Dispatchers.IO) {
            channel.attachHubChannels(context, listOf(entry))
        }
        // AllDone shows a success snack, and SomeFailed shows the result's message in an alert.
        when (attachResult) {
            is AttachHubChannelResult.AllDone -> {
                UbiApp.singleton.dialogEventDispatcher.showSnack(
                    context.getString(R.string.Channel_Hub_Operation_AttachEntry_Success)
                )
            }
            is AttachHubChannelResult.SomeFailed -> {
                UbiApp.singleton.dialogEventDispatcher.showAlert(attachResult.message)
            }
        }
        // Sent after either attach outcome, but never when an exception was thrown earlier, so
        // listeners refresh only after an attach was attempted.
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
    } catch (error: Exception) {
        // When the error is not a cancel, loading is hidden before the error is shown. The finally
        // block then hides it a second time, and that is the only hide on the cancel and success
        // paths.
        if (error !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
            UbiApp.singleton.dialogEventDispatcher.showError(context, error)
        }
    } finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

/**
 * Glance tab for a channel: installs the page menu actions for hub channels and renders the
 * content inside a scaffold with pull-to-refresh, which calls onReloadChannel.
 */
@Composable
fun UbiChannelGlanceView(
    modifier: Modifier = Modifier,
    ubiGenericEventCounter: Int,
    channel: UbiChannel,
    from: String,
    onReloadChannel: suspend (context: Context) -> Unit,
    onNavigate: (to: String) -> Unit,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    val scaffoldState = rememberScaffoldState()
    val coroutineScope = rememberCoroutineScope()
    // The State objects themselves are passed down rather than their values, so actions read the
    // current .value when they run, not when the menu was built.
    val scanCodeProviderState = ubiScanCodeProviderState.collectAsState()
    val promptProviderState = ubiPromptProviderState.collectAsState()
    val photoPickerState = ubiPhotoPickerState.collectAsState()
    val gatewaysProviderState = ubiGatewaysProviderState.collectAsState()
    val channelsProviderState = ubiChannelsProviderState.collectAsState()

    // Keyed on channel and ubiGenericEventCounter, so bumping the counter rebuilds the menu even
    // when the channel object is unchanged.
    LaunchedEffect(channel, ubiGenericEventCounter) {
        // A channel with sharedAccessMark gets an empty menu, so the attach and migrate actions
        // are never offered for it.
        if (channel.sharedAccessMark) {
            menuItems.value = listOf()
        } else {
            // Both items appear only when isSupportHubChannels is true. The attach item gets the
            // scope plus the same context, states and channel that onClickAttachHubEntry takes,
            // and the migrate item passes the channel and gateway provider states to
            // UbiChannelGlanceViewLaunch.
            menuItems.value = if (channel.isSupportHubChannels(context)) listOf(
                UbiChannelPageMenuItem(
                    key = "attach-entry",
                    label = R.string.Channel_Hub_Operation_AttachEntry,
                    icon = R.drawable.plus_viewfinder,
                    action = LaunchAttachHubBlock(
                        coroutineScope,
                        context,
                        scanCodeProviderState,
                        promptProviderState,
                        photoPickerState,
                        channel
                    )
                ),
                UbiChannelPageMenuItem(
                    key = "migrate-channels",
                    label = R.string.Channel_Hub_Operation_Migrate,
                    icon = R.drawable.arrow_right_doc_on_clipboard,
                    action = {
                        // Channels and the target gateway are picked in the providers' panels
                        // when the action runs.
                        UbiChannelGlanceViewLaunch(
                            coroutineScope,
                            channel,
                            context,
                            channelsProviderState,
                            gatewaysProviderState
                        )
                    }
                )
            ) else listOf()
        }
    }

    // MARK: Render

    Scaffold(
        scaffoldState = scaffoldState
    ) { innerPaddings ->
        PageHelper.BuildPullRefreshBox(
            modifier = modifier.fillMaxSize().padding(innerPaddings),
            onRefresh = onReloadChannel
        ) {
            // Receives the same context, channel and provider states as the menu actions, so
            // panels opened from the content and from the menu share one state per provider.
            UbiChannelGlanceViewContent(
                channel = channel,
                context = context,
                onNavigate = onNavigate,
                ubiGenericEventCounter = ubiGenericEventCounter,
                from = from,
                onNavigateBack = onNavigateBack,
                promptProviderState = promptProviderState,
                scanCodeProviderState = scanCodeProviderState,
                photoPickerState = photoPickerState,
                gatewaysProviderState = gatewaysProviderState,
                channelsProviderState = channelsProviderState,
            )
        }
    }
}
