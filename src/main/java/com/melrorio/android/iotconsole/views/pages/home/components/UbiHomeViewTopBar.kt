/*
 * Drives the Home tab's top bar from state flows held by one UbiHomeViewTopBar instance: the
 * modules dialog flag and the scan, prompt, photo picker and search provider states. Compose
 * collects those flows, lays out the bar, and composes the four provider views from their current
 * values. The companion's suspend functions hold the click flows. onClickSearchBar opens the
 * search panel with the last sheet Compose received. onClickScanCode runs the scanner,
 * manual-entry or photo path before binding the code. Failures go to the app's dialog dispatcher,
 * while user cancellation is swallowed.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import android.Manifest
import android.content.Context
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_home_context_actions.UbiHomeContextAction
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerModifier
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderModifier
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState
import com.melrorio.android.iotconsole.components.ubi_search_bar.UbiSearchBar_V3
import com.melrorio.android.iotconsole.entities.product.UbiQRCode
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.product.attachDeviceByPidAndSerial
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.home.UbiHomeNavItem
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderModifier
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderState
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Top bar of the Home tab: the current nav item (tap opens the modules sheet), the search bar,
 * the explicit context actions of the shown sub view and the overflow menu. It also hosts the
 * scan, prompt, photo picker and search panels its actions open, so one instance must be kept
 * for as long as the Home tab is shown.
 */
class UbiHomeViewTopBar {

    /**
     * Compose shows the modules dialog while this is true. The open and dismiss actions receive
     * the bar instance, through which they can reach this flag.
     */
    val modulesDropdownV2IsPresentedFlow = MutableStateFlow(false)

    /**
     * Each provider state lives in a flow owned by this instance, so it survives recomposition and
     * is read in Compose through collectAsState.
     */
    private val scanCodeProviderStateFlow = MutableStateFlow(UbiScanCodeProviderState())
    private val promptProviderStateFlow = MutableStateFlow(UbiPromptProviderState())
    private val photoPickerStateFlow = MutableStateFlow(UbiPhotoPickerState())
    private val searchProviderStateFlow = MutableStateFlow(UbiSearchProviderState())

    // The search sheet last handed to Compose; the search panel opens with it.
    private var dataSheet = UbiSearchProviderPanelDataSheet.empty

    @Composable
    fun Compose(
        modifier: Modifier = Modifier,
        currentHomeNavItem: UbiHomeNavItem,
        dataSheet: UbiSearchProviderPanelDataSheet,
        actions: List<UbiHomeContextAction>,
        onNavItemChanged: (UbiHomeNavItem) -> Unit,
        onNavigateTo: (UbiSearchProviderPanelDataSheet) -> Unit,
        onNavigateCreateTo: (String) -> Unit,
    ) {
        // Stored on every composition. onClickSearchBar takes the bar rather than the sheet, so it
        // opens the panel with the latest sheet even when the click closure came from an earlier
        // composition.
        this.dataSheet = dataSheet
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val scanCodeProviderState = scanCodeProviderStateFlow.collectAsState()
        val promptProviderState = promptProviderStateFlow.collectAsState()
        val photoPickerState = photoPickerStateFlow.collectAsState()
        val searchProviderState = searchProviderStateFlow.collectAsState()
        val modulesDropdownV2IsPresented = modulesDropdownV2IsPresentedFlow.collectAsState()
        // The overflow menu's open flag, shared by the open and close actions and by the menu
        // content, which also receives it.
        val additionalContextActionMenuExpanded = remember { mutableStateOf(false) }
        // Incremented after each completed search panel round in onClickSearchBar. It is handed to
        // the search bar's click action.
        val reloadCounter = remember { mutableStateOf(0) }

        // A null sheet from the panel is ignored, so no navigation happens for it.
        val onSearchRequest: suspend (UbiSearchProviderPanelDataSheet?) -> Unit = { sheet ->
            sheet?.let { onNavigateTo(it) }
        }
        val onChangeRequest: suspend (UbiHomeNavItem) -> Unit = { onNavItemChanged(it) }

        // Scanning needs the camera, and picking a photo of a code needs image access.
        val permissions =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
            } else {
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        // The launcher's result callback is built by requestMultiplePermissionsLauncher from the
        // same scope, states and navigation callback, so the response to the permission request is
        // handled there.
        val requestMultiplePermissionsLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            requestMultiplePermissionsLauncher(
                scope,
                context,
                onNavigateCreateTo,
                scanCodeProviderState,
                promptProviderState,
                photoPickerState
            )
        )

        Row(
            modifier = modifier.padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The nav item label and its chevron form one tap target that opens the modules
            // dialog.
            Row(
                modifier = Modifier
                    .clickable(onClick = ModulesDropdownV2OpenAction(this@UbiHomeViewTopBar))
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // localizedLabel may be a resource id or a plain string. An Int is resolved as a
                // string resource, a String is shown as is, and any other value shows as an empty
                // label.
                Text(
                    text = when (val label = currentHomeNavItem.localizedLabel) {
                        is Int -> stringResource(label)
                        else -> label as? String ?: ""
                    },
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Icon(
                    painter = painterResource(R.drawable.chevron_down),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .size(14.dp),
                    tint = UbiAppStyle.styleSheet.melroRioTextColor
                )
            }
            // Weight 1f gives the search bar all width left after the label, the explicit action
            // icons and the overflow button.
            UbiSearchBar_V3(
                modifier = Modifier.weight(1f),
                search = dataSheet,
                onClick = SearchBarClickAction(
                    scope,
                    onSearchRequest,
                    searchProviderState,
                    this@UbiHomeViewTopBar,
                    onNavigateCreateTo,
                    context,
                    reloadCounter
                )
            )
            // Only Explicit actions get their own icon here. The overflow menu below receives all
            // the others, so each action appears in exactly one place.
            actions.filter { it.type == UbiHomeContextAction.ItemType.Explicit }.forEach { action ->
                IconButton(
                    onClick = ContextActionClickAction(
                        scope,
                        additionalContextActionMenuExpanded,
                        action,
                        promptProviderState
                    )
                ) {
                    // An action without an icon falls back to the ellipsis drawable. Its label
                    // resource also serves as the content description.
                    Icon(
                        painter = painterResource(action.icon ?: R.drawable.ellipsis),
                        contentDescription = stringResource(action.labelStringKey),
                        modifier = Modifier.size(20.dp),
                        tint = UbiAppStyle.styleSheet.melroRioTextColor
                    )
                }
            }
            // The Box anchors the DropdownMenu to the overflow button.
            Box {
                IconButton(onClick = OpenContextActionMenuAction(additionalContextActionMenuExpanded)) {
                    Icon(
                        painter = painterResource(R.drawable.ellipsis),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = UbiAppStyle.styleSheet.melroRioTextColor
                    )
                }
                DropdownMenu(
                    expanded = additionalContextActionMenuExpanded.value,
                    onDismissRequest = CloseContextActionMenuAction(additionalContextActionMenuExpanded)
                ) {
                    // DropdownMenuContent returns a content lambda that is invoked at once with
                    // this menu's column scope. It receives the permissions array and the launcher
                    // along with the provider states.
                    DropdownMenuContent(
                        scope,
                        additionalContextActionMenuExpanded,
                        onNavigateCreateTo,
                        context,
                        permissions,
                        requestMultiplePermissionsLauncher,
                        scanCodeProviderState,
                        promptProviderState,
                        photoPickerState,
                        actions.filter { it.type != UbiHomeContextAction.ItemType.Explicit }
                    )(this)
                }
            }
        }

        if (modulesDropdownV2IsPresented.value) {
            Dialog(onDismissRequest = ModulesDropdownV2DismissAction(this)) {
                // The dialog content is limited to half the screen height in dp. The builder
                // returns a lambda that is invoked at once inside the dialog.
                UbiHomeViewTopBarModulesDropdownContent(
                    LocalConfiguration.current.screenHeightDp.dp / 2,
                    this,
                    currentHomeNavItem,
                    scope,
                    onNavigateCreateTo,
                    context,
                    onChangeRequest,
                    onSearchRequest
                )()
            }
        }

        // The four provider views are composed after the bar from their current state values, so
        // they exist whenever the top bar is composed.
        UbiScanCodeProviderModifier(providerState = scanCodeProviderState.value)
        UbiPromptProvider(providerState = promptProviderState.value)
        UbiPhotoPickerModifier(providerState = photoPickerState.value)
        UbiSearchProviderModifier(providerState = searchProviderState.value)
    }

    /**
     * Holds the click flows as suspend functions. They take the bar, states and callbacks as
     * arguments instead of reading them from an instance.
     */
    companion object {

        /**
         * Opens the search panel with the bar's current sheet. A submit or a reset hands the new
         * sheet to onSearchRequest; a route picked in the panel (FAQ, module entry) is navigated
         * to.
         */
        suspend fun onClickSearchBar(
            bar: UbiHomeViewTopBar,
            onNavigate: (String) -> Unit,
            context: Context,
            scope: CoroutineScope,
            reloadCounter: MutableState<Int>,
            onSearchRequest: suspend (UbiSearchProviderPanelDataSheet?) -> Unit,
            searchProviderState: UbiSearchProviderState,
        ) {
            try {
                // open suspends until the panel ends with a result. onReset may fire while the
                // panel is still open, so its sheet is handed on in a new coroutine on scope.
                val result = searchProviderState.open(
                    initData = bar.dataSheet,
                    onReset = { sheet -> scope.launch { onSearchRequest(sheet) } }
                )
                when (result) {
                    is UbiSearchProviderState.Result.Submit -> onSearchRequest(result.dataSheet)
                    is UbiSearchProviderState.Result.Route -> onNavigate(result.route)
                    UbiSearchProviderState.Result.Cancel -> {}
                }
                // Runs after every result, Cancel included, but is skipped when open or a handler
                // throws.
                reloadCounter.value += 1
            } catch (e: Exception) {
                // Any exception, whether from the panel or from the navigation and search
                // callbacks, is shown as an error dialog.
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            }
        }

        /**
         * Scan sheet: a scanned code, a code typed in by hand or a code read from a picked photo
         * is bound and opens the device setup. Cancelling any step ends silently; every other
         * failure is shown.
         */
        suspend fun onClickScanCode(
            onNavigate: (String) -> Unit,
            scanCodeProviderState: State<UbiScanCodeProviderState>,
            promptProviderState: State<UbiPromptProviderState>,
            photoPickerState: State<UbiPhotoPickerState>,
            scope: CoroutineScope,
            context: Context,
        ) {
            try {
                // Each branch either binds a code, starts photo detection, or throws
                // UserCancelled. A user who backs out of any step therefore reaches the catch and
                // leaves quietly.
                when (val scanResult = scanCodeProviderState.value.open()) {
                    is UbiScanCodeProviderState.Result.Submit -> {
                        scanQrCodeAndBind(scanResult.result, context, onNavigate)
                    }

                    is UbiScanCodeProviderState.Result.Manually -> {
                        // Manual entry opens a text prompt with an empty starting value. Only a
                        // Submit result is bound, and any other prompt result counts as
                        // cancellation.
                        val promptResult = promptProviderState.value.open(
                            type = PromptType.Text,
                            message = context.getString(R.string.ScanCode_Manually_Description),
                            initValue = "",
                            placeholder = context.getString(R.string.Input_Placeholder),
                            submitButtonLabel = context.getString(R.string.Submit)
                        )
                        if (promptResult is UbiPromptProviderState.Result.Submit) {
                            scanQrCodeAndBind(promptResult.result, context, onNavigate)
                        } else throw UbiError.UserCancelled
                    }

                    is UbiScanCodeProviderState.Result.Album -> {
                        val photoPickerResult = photoPickerState.value.open()
                        if (photoPickerResult is UbiPhotoPickerState.Result.Submit) {
                            // inSampleSize 4 decodes the photo at a quarter of its width and
                            // height, so a 4000 by 3000 photo becomes 1000 by 750, one sixteenth
                            // of the pixels. QR detection then runs on that smaller bitmap.
                            val opt = BitmapFactory.Options()
                            opt.inSampleSize = 4
                            // Either a null stream from the resolver or a null bitmap from
                            // decodeStream falls through to MediaAndFilesNotAvailable.
                            val imageBitmap = context.contentResolver.openInputStream(
                                photoPickerResult.imageUri
                            )?.use { stream ->
                                BitmapFactory.decodeStream(stream, null, opt)
                            } ?: throw UbiError.MediaAndFilesNotAvailable
                            // Rotation 0 means the bitmap is scanned as decoded. BitmapFactory
                            // applies no EXIF orientation.
                            val image = InputImage.fromBitmap(imageBitmap, 0)
                            // The scanner is limited to QR codes, so other barcode formats in the
                            // photo are not reported.
                            val barcodeScanner = BarcodeScanning.getClient(
                                BarcodeScannerOptions
                                    .Builder()
                                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                                    .build()
                            )
                            // The listeners run after this function has returned, so their
                            // outcomes are bound and reported in their own coroutines.
                            barcodeScanner.process(image)
                                .addOnSuccessListener { barcodes ->
                                    scope.launch {
                                        bindOrShowError(context) {
                                            // Only the first detected barcode is used. When there
                                            // are none, or the first has no raw value, the
                                            // unrecognized-code path runs instead.
                                            barcodes.firstOrNull()?.rawValue?.let {
                                                scanQrCodeAndBind(it, context, onNavigate)
                                            } ?: bindUnrecognizedQrCode(context, onNavigate)
                                        }
                                    }
                                }.addOnFailureListener {
                                    scope.launch {
                                        bindOrShowError(context) {
                                            // A failed detection takes a different
                                            // unrecognized-code path from a successful detection
                                            // that found no usable code.
                                            bindUnrecognizedQrCodeAlt(context, onNavigate)
                                        }
                                    }
                                }.addOnCompleteListener {
                                    // The complete listener fires on both success and failure, so
                                    // the scanner is closed in either case.
                                    barcodeScanner.close()
                                }
                        } else throw UbiError.UserCancelled
                    }

                    else -> throw UbiError.UserCancelled
                }
            } catch (exception: Exception) {
                // Cancellation from any step, including a prompt or photo picker the user backed
                // out of, ends without a dialog.
                if (exception is UbiError.UserCancelled) {
                    return
                }
                UbiApp.singleton.dialogEventDispatcher.showError(context, exception)
            }
        }

        /**
         * Used for the barcode listener coroutines, which run outside onClickScanCode's try block
         * and so need their own error reporting.
         */
        private suspend fun bindOrShowError(context: Context, block: suspend () -> Unit) {
            try {
                block()
            } catch (exception: Exception) {
                UbiApp.singleton.dialogEventDispatcher.showError(context, exception)
            }
        }

        /**
         * Binds the device of the code to the signed-in account (POST
         * products/{pid}/devices/{serial}/attach), prepares the device setup with the channel the
         * server answers and opens the setup screen. A code that is not a device code is refused.
         */
        suspend fun `Compose$bindChannel`(
            context: Context,
            qrCode: UbiQRCode,
            onNavigate: (String) -> Unit,
        ) {
            // An invalid code fails before the loading dialog appears, so there is nothing to
            // hide.
            if (!qrCode.isValid()) {
                throw UbiError.InvalidQRCode(qrCode.raw)
            }
            // Loading covers the network call and the setup preparation. The finally block hides
            // it even when either one throws, and the error then propagates to the caller.
            UbiApp.singleton.dialogEventDispatcher.showLoading()
            try {
                // The attach request runs on the IO dispatcher and identifies the device by the
                // code's serial number and the product id's raw value.
                val attached = withContext(Dispatchers.IO) {
                    UbiRemoteService.singleton.attachDeviceByPidAndSerial(
                        context,
                        qrCode.serialNumber,
                        qrCode.productId(context).raw
                    )
                }
                // The setup is prepared with the scanned code and the channel id from the attach
                // response.
                UbiSetupDeviceViewModel.prepare(context, qrCode, attached.channelId)
            } finally {
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
            }
            // The change event and the navigation happen only after both the attach and the
            // preparation succeed, because any exception above skips them.
            UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
            onNavigate(UbiNavRoute.setupDevice.route)
        }
    }
}
