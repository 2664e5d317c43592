/*
 * Keeps the page's state in remembered holders (the card list, the search sheet, the title and
 * four provider states) and shares them with the toolbar, the pull-refresh box and the list. The
 * provider modifiers at the end are drawn from the same state objects whose open() the suspend
 * functions below call, so those calls suspend until the matching panel, scanner, prompt or picker
 * returns a result. loadData writes the card list. onClickSIMCardSetup turns a scan, typed text or
 * photo into a code, checks it and passes an ICCID or serial number on to handleSIMRequest. A user
 * cancel ends silently; other errors are shown in a dialog.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBarV3
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerModifier
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderModifier
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState
import com.melrorio.android.iotconsole.entities.product.UbiQRCode
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard
import com.melrorio.android.iotconsole.entities.sim_card.listAll
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.SIMRequestModule
import com.melrorio.android.iotconsole.views.handleSIMRequest
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderModifier
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderState
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * SIM cards page (route authed/sim): the cards of the account with search and state filter, a
 * "+" to set up a SIM card by its code, pull-to-refresh, and a reload whenever SIMCardsChanged is
 * sent.
 */
@Composable
fun UbiMySIMCardsView_V2(
    onNavigate: (String) -> Unit,
    onNavigateUp: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null until the first load returns; the list shows a placeholder until then.
    val simCards = remember { mutableStateOf<List<UbiSIMCard>?>(null) }
    // Starts as the empty sheet; only a submitted search panel replaces it, and the card list
    // reads it to filter.
    val search = remember { mutableStateOf(UbiSearchProviderPanelDataSheet.empty) }
    // A plain mutable holder, not Compose state, so changing element would not recompose. The
    // string is resolved once, when the page first composes, and is read both as the bar title and
    // as the manual-entry prompt title.
    val title = remember {
        Ref.ObjectRef<String>().apply { element = context.getString(R.string.Home_MySIMCards) }
    }

    // Each provider state sits in its own MutableState, so the toolbar actions and the modifiers
    // at the bottom of the page reach the same object.
    val searchProviderState = remember { mutableStateOf(UbiSearchProviderState()) }
    val scanCodeProviderState = remember { mutableStateOf(UbiScanCodeProviderState()) }
    val promptProviderState = remember { mutableStateOf(UbiPromptProviderState()) }
    val photoPickerState = remember { mutableStateOf(UbiPhotoPickerState()) }

    // Keyed on Unit, so this runs once per entry into composition. The two child launches run side
    // by side, so events are collected without waiting for the first load, and both are cancelled
    // when the page leaves.
    LaunchedEffect(Unit) {
        launch { loadData(context, simCards) }
        launch { collectSimCardsEvents(context, simCards) }
    }

    Scaffold(
        topBar = {
            UbiNavigationBarV3(
                title = title.element,
                toolbar = {
                    UbiMySIMCardsViewV2RowContent(
                        search,
                        scope,
                        searchProviderState,
                        context,
                        onNavigate,
                        title,
                        scanCodeProviderState,
                        promptProviderState,
                        photoPickerState
                    )()
                },
                onNavigateBack = onNavigateUp,
            )
        }
    ) { innerPaddings ->
        PageHelper.BuildPullRefreshBox(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPaddings),
            onRefresh = UbiMySIMCardsViewV2LoadEffect(context, simCards),
        ) {
            UbiMySIMCardsViewV2SimCardsContent(onNavigate, search, simCards)()
        }
    }

    // Each modifier is given the current value of its provider state, the same object whose open()
    // the functions below suspend on.
    UbiSearchProviderModifier(providerState = searchProviderState.value)
    UbiScanCodeProviderModifier(providerState = scanCodeProviderState.value)
    UbiPromptProvider(providerState = promptProviderState.value)
    UbiPhotoPickerModifier(providerState = photoPickerState.value)
}

/**
 * Opens the search panel with the current search; a submitted sheet becomes the search of the
 * page.
 */
suspend fun UbiMySIMCardsView_V2showSearchPanel(
    searchProviderState: State<UbiSearchProviderState>,
    search: MutableState<UbiSearchProviderPanelDataSheet>,
) {
    // Suspends until the panel closes, with the current search filled in as the starting data.
    val result = searchProviderState.value.open(
        initData = search.value,
        onReset = UbiMySIMCardsView_V2ShowSearchPanelResult
    )
    // Any result other than Submit leaves the search as it was.
    if (result is UbiSearchProviderState.Result.Submit) {
        search.value = result.dataSheet
    }
}

/**
 * Loads the SIM cards of the account (GET sim/iccid/list); a failure is shown and keeps the
 * previous list.
 */
suspend fun loadData(context: Context, simCards: MutableState<List<UbiSIMCard>?>) {
    try {
        // The listing runs on the IO dispatcher, and the state is written after withContext
        // returns. On failure simCards keeps its old value, which is still null on a first load,
        // so the placeholder stays.
        simCards.value = withContext(Dispatchers.IO) { UbiSIMCard.listAll(context) }
    } catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}

/**
 * "+": reads the code of a SIM card (scan, typed in, or from a photo) and opens the activation
 * page of its ICCID. A device code carries the ICCID as its third part; a SIM card code is the
 * ICCID itself.
 */
suspend fun onClickSIMCardSetup(
    context: Context,
    onNavigate: (route: String) -> Unit,
    title: Ref.ObjectRef<String>,
    scanCodeProviderState: State<UbiScanCodeProviderState?>,
    promptProviderState: State<UbiPromptProviderState?>,
    photoPickerState: State<UbiPhotoPickerState?>,
) {
    try {
        // Each branch yields the code as a String. A null provider state gives a null result,
        // which falls to else and counts as a cancel.
        val code = when (val scanResult = scanCodeProviderState.value?.open()) {
            is UbiScanCodeProviderState.Result.Submit -> scanResult.result

            is UbiScanCodeProviderState.Result.Manually -> {
                // The prompt opens empty. A null state or any non-Submit result is treated as a
                // cancel.
                val promptResult = promptProviderState.value?.open(
                    type = PromptType.Text,
                    title = title.element,
                    message = context.getString(R.string.ScanCode_Manually_Description),
                    initValue = "",
                    placeholder = context.getString(R.string.Input_Placeholder),
                    submitButtonLabel = context.getString(R.string.Submit)
                )
                (promptResult as? UbiPromptProviderState.Result.Submit)?.result
                    ?: throw UbiError.UserCancelled
            }

            is UbiScanCodeProviderState.Result.Album -> {
                // A null picker state or any result other than Submit becomes UserCancelled.
                val photoPickerResult = photoPickerState.value?.open()
                    as? UbiPhotoPickerState.Result.Submit ?: throw UbiError.UserCancelled
                val opt = BitmapFactory.Options()
                // The image is decoded at a quarter of its width and height, so a 4000x3000 photo
                // becomes 1000x750, a sixteenth of the pixels, before scanning.
                opt.inSampleSize = 4
                // The stream is closed after decoding. A null stream or a bitmap that cannot be
                // decoded both end in MediaAndFilesNotAvailable.
                val imageBitmap = context.contentResolver.openInputStream(
                    photoPickerResult.imageUri
                )?.use { stream ->
                    BitmapFactory.decodeStream(stream, null, opt)
                } ?: throw UbiError.MediaAndFilesNotAvailable
                // Passes the decoded bitmap with rotation 0, so no rotation is applied.
                val image = InputImage.fromBitmap(imageBitmap, 0)
                // The client only looks for QR codes.
                val scanner = BarcodeScanning.getClient(
                    BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                        .build()
                )
                // Bridges the scanner's task listeners into this coroutine, and use closes the
                // client once it resumes. Only the first barcode is read. A scan with no barcode
                // and a failed scan both resume with the same fallback text instead of throwing,
                // so that text reaches UbiQRCode and the validity check.
                scanner.use { suspendCancellableCoroutine { continuation ->
                    scanner.process(image)
                        .addOnSuccessListener { barcodes ->
                            continuation.resume(barcodes.firstOrNull()?.rawValue ?: "No QRCode recognized.")
                        }
                        .addOnFailureListener {
                            continuation.resume("No QRCode recognized.")
                        }
                } }
            }

            else -> throw UbiError.UserCancelled
        }
        val qrCode = UbiQRCode(code)
        if (!qrCode.isValid()) {
            // The raw text goes into the error, and the catch below shows it.
            throw UbiError.InvalidQRCode(qrCode.raw)
        }
        // When the parsed ICCID is empty, the serial number is passed instead.
        handleSIMRequest(
            context,
            qrCode.iccid.ifEmpty { qrCode.serialNumber },
            onNavigate,
            SIMRequestModule.Activate
        )
    } catch (e: Exception) {
        // A cancel from any branch ends quietly. Every other exception, including InvalidQRCode
        // and anything thrown by handleSIMRequest, is shown as an error dialog.
        if (e is UbiError.UserCancelled) return
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}
