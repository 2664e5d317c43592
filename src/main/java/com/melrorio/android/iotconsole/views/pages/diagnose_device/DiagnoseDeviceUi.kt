/*
 * Builds a Compose screen for running diagnostic commands on a device. The user picks a transport
 * method, enters a product ID, a serial number and a command, starts or cancels a run, and reads
 * the console and result output. The ID fields, command, console text, result text and running
 * task are read through the DiagnoseDeviceUiViewModel class rather than the injected instance, and
 * the chosen method lives in this class's companion, so every instance of the screen shares them.
 * The scan button checks camera permission and then runs a suspend routine that waits for the scan
 * sheet, which can return a camera result, a request for manual text, or a request to pick a photo
 * that is decoded and passed to an ML Kit QR scanner. Top-level functions repeat the scan routine
 * and the ID row for callers that hold the provider states as State objects.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_input.UbiPicker
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerModifier
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderModifier
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Each instance keeps its own scan sheet, prompt and photo picker state. Each private
 * MutableStateFlow is exposed read-only through asStateFlow and collected in Compose. As a result,
 * the overlays rendered at the bottom of the Scaffold and the suspend open() calls in the scan
 * routine work on the same state objects.
 */
class DiagnoseDeviceUi {

    /**
     * Only the read-only view below is collected; the mutable flow stays private to this instance.
     */
    private val _ubiScanCodeProviderState = MutableStateFlow(UbiScanCodeProviderState())
    private val ubiScanCodeProviderState = _ubiScanCodeProviderState.asStateFlow()
    private val _ubiPromptProviderState = MutableStateFlow(UbiPromptProviderState())
    private val ubiPromptProviderState = _ubiPromptProviderState.asStateFlow()
    private val _ubiPhotoPickerState = MutableStateFlow(UbiPhotoPickerState())
    private val ubiPhotoPickerState = _ubiPhotoPickerState.asStateFlow()

    /**
     * The view model defaults to viewModel(), so Compose supplies the instance scoped to the
     * current ViewModelStoreOwner. onNavigateBack is called only from the top bar's back icon.
     */
    @Composable
    fun Compose(
        diagnoseDeviceUiViewModel: DiagnoseDeviceUiViewModel = viewModel(),
        onNavigateBack: () -> Unit
    ) {
        // The context serves string lookups, the camera permission check, opening the picked
        // image's content URI, and hosting error dialogs.
        val context = LocalContext.current
        // This scope is tied to the composition. Button handlers, the permission callback and the
        // ML Kit listeners all launch their suspend work in it.
        val coroutineScope = rememberCoroutineScope()

        val scaffoldState = rememberScaffoldState()
        // collectAsState turns each provider flow into Compose state. A new emission therefore
        // recomposes the screen, and the scan routine calls open() on the latest state object.
        val promptProviderState by ubiPromptProviderState.collectAsState()
        val scanCodeProviderState by ubiScanCodeProviderState.collectAsState()
        val photoPickerState by ubiPhotoPickerState.collectAsState()

        // A null currentTask means no run is active. The value decides both the label and the
        // action of the main button.
        val currentTask by DiagnoseDeviceUiViewModel.currentTask
        // Both flows show an empty string until their first emission, so the console and result
        // fields start out blank.
        val consoleText by DiagnoseDeviceUiViewModel.consoleString.collectAsState(initial = "")
        val resultState by DiagnoseDeviceUiViewModel.resultString.collectAsState(initial = "")
        // This stroke is used only by boarderModifier below, which gives the two output fields
        // their 1 dp border.
        val boarderStroke = BorderStroke(
            width = 1.dp,
            color = colorResource(id = R.color.melroRioBorderColor)
        )

        // The key is Unit, so the effect runs once when the screen enters composition and its
        // dispose callback runs once when it leaves; recomposition never restarts it.
        DisposableEffect(Unit, effect = DiagnoseDeviceUiDisposeEffect)

        // Shared by the console and result fields: 10 dp side padding, full width, and an 8 dp
        // rounded border in the theme border colour.
        val boarderModifier = Modifier
            .padding(start = 10.dp, end = 10.dp)
            .fillMaxWidth()
            .border(
                border = boarderStroke,
                shape = RoundedCornerShape(8.dp)
            )
        // Padding for the inner column that holds every input and both output fields.
        val paddingModifier = Modifier.padding(
            start = 10.dp,
            top = 20.dp,
            end = 20.dp,
            bottom = 5.dp
        )
        // Background and indicator lines are transparent, so the PID, SN and command fields show
        // only the borders or dividers drawn around them. The text and cursor colours still come
        // from the app style.
        val textFieldColors = TextFieldDefaults.textFieldColors(
            textColor = UbiAppStyle.styleSheet.melroRioTextColor,
            backgroundColor = Color.Transparent,
            cursorColor = colorResource(R.color.melroRioBlueColor),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent
        )

        // This local suspend routine is redeclared on each recomposition and captures the current
        // provider states, context and scope. It waits for the scan sheet and branches on the
        // result. Every path either hands text to the view model, starts an asynchronous QR
        // decode, or throws. A UserCancelled thrown on any path ends the routine silently.
        suspend fun onClickScanCode() {
            try {
                // open() suspends until the sheet closes. A Submit result carries the text read by
                // the camera, which goes straight to processScanInput.
                when (val scanResult = scanCodeProviderState.open()) {
                    is UbiScanCodeProviderState.Result.Submit -> {
                        diagnoseDeviceUiViewModel.processScanInput(context, scanResult.result)
                    }

                    is UbiScanCodeProviderState.Result.Manually -> {
                        // Manual entry opens a text prompt with an empty initial value. Only a
                        // Submit result is passed on; any other prompt result counts as a cancel.
                        val promptResult = promptProviderState.open(
                            type = PromptType.Text,
                            message = context.getString(R.string.ScanCode_Manually_Description),
                            initValue = "",
                            placeholder = context.getString(R.string.Input_Placeholder),
                            submitButtonLabel = context.getString(R.string.Submit)
                        )

                        if (promptResult is UbiPromptProviderState.Result.Submit) {
                            diagnoseDeviceUiViewModel.processScanInput(context, promptResult.result)
                        } else throw UbiError.UserCancelled
                    }

                    is UbiScanCodeProviderState.Result.Album -> {
                        // The Album branch waits for the photo picker, then decodes the picked
                        // image and scans it for QR codes.
                        val photoPickerResult = photoPickerState.open()
                        if (photoPickerResult is UbiPhotoPickerState.Result.Submit) {
                            val opt = BitmapFactory.Options()
                            // The image is decoded at a quarter of its width and height, one
                            // sixteenth of the pixels, to limit memory. For example, a 4000 x 3000
                            // photo becomes 1000 x 750 before scanning.
                            opt.inSampleSize = 4
                            // The elvis covers both a null stream and a null bitmap from
                            // decodeStream. An unreadable URI and an undecodable file therefore
                            // both raise MediaAndFilesNotAvailable, and use closes the stream in
                            // either case.
                            val imageBitmap = context.contentResolver.openInputStream(
                                photoPickerResult.imageUri
                            )?.use { stream ->
                                BitmapFactory.decodeStream(stream, null, opt)
                            } ?: throw UbiError.MediaAndFilesNotAvailable
                            // Rotation 0 means the bitmap is scanned exactly as decoded, with no
                            // orientation correction.
                            val image = InputImage.fromBitmap(imageBitmap, 0)
                            // The client is limited to QR codes, so other barcode formats in the
                            // photo are ignored.
                            val barcodeScanner = BarcodeScanning.getClient(
                                BarcodeScannerOptions
                                    .Builder()
                                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                                    .build()
                            )
                            // process runs asynchronously and returns before any listener fires,
                            // so this routine finishes first. The outcome reaches the user through
                            // coroutines launched in the listeners, and the catch below never sees
                            // errors raised there. Only the first detected code is used; an empty
                            // list or a null raw value counts as no code. The complete listener
                            // closes the client after either success or failure.
                            barcodeScanner.process(image)
                                .addOnSuccessListener { barcodes ->
                                    barcodes.firstOrNull()?.rawValue?.let {
                                        coroutineScope.launch {
                                            processScannedQrCode(
                                                diagnoseDeviceUiViewModel,
                                                context,
                                                it
                                            )
                                        }
                                    } ?: coroutineScope.launch {
                                        processMissingQrCode(diagnoseDeviceUiViewModel, context)
                                    }
                                }.addOnFailureListener {
                                    coroutineScope.launch {
                                        processUnrecognizedScan(diagnoseDeviceUiViewModel, context)
                                    }
                                }.addOnCompleteListener { barcodeScanner.close() }
                        } else throw UbiError.UserCancelled
                    }

                    else -> throw UbiError.UserCancelled
                }
            } catch (exception: Exception) {
                // Cancelling the scan sheet, prompt or picker ends quietly. Any other exception,
                // including MediaAndFilesNotAvailable from a bad image, is shown through the
                // app-wide dialog dispatcher.
                if (exception is UbiError.UserCancelled) {
                    return
                }
                UbiApp.singleton.dialogEventDispatcher.showError(
                    context,
                    exception
                )
            }
        }

        // The launcher is registered through the activity result API and kept across
        // recompositions. The callback scans only when every requested permission was granted; a
        // denial does nothing and shows no message.
        val requestMultiplePermissionsLauncher =
            rememberLauncherForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions()
            ) { permissions ->
                coroutineScope.launch {
                    if (permissions.all { it.value }) {
                        onClickScanCode()
                    }
                }
            }

        // This local composable puts the PID and SN fields in 70% of the row width and the scan
        // button in the other 30%. Both sides fill the row height and align to the top start.
        @Composable
        fun UBiPIDAndSN(
            textFieldColors: TextFieldColors,
        ) {
            Row(
                modifier = Modifier
                    .padding(start = 12.dp, end = 12.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .weight(0.7f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,) {
                    UbiPID(textFieldColors)
                    UbiSN(textFieldColors) }
                }
                Box(
                    modifier = Modifier
                        .weight(0.3f)
                        .padding(start = 10.dp, end = 10.dp, top=10.dp, bottom = 10.dp)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart
                ) {
                    UBiIconButton(
                        backgroundColor = MaterialTheme.colors.background,
                        text = stringResource(id = R.string.Diagnose_Message_Scan),
                        imagePainter = painterResource(id = R.drawable.qrcodeviewfinder),
                        withBorder = true,
                        onClick = {
                            coroutineScope.launch {
                                // Only the camera permission is checked, at click time. If it is
                                // already granted the scan starts at once. Otherwise the request
                                // goes through the launcher, and its callback starts the scan once
                                // the user grants it.
                                val cameraPermission = Manifest.permission.CAMERA
                                when (ContextCompat.checkSelfPermission(
                                    context,
                                    cameraPermission
                                )) {
                                    PackageManager.PERMISSION_GRANTED -> {
                                        onClickScanCode()
                                    }

                                    else -> {
                                        requestMultiplePermissionsLauncher.launch(
                                            arrayOf(
                                                cameraPermission
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }

        // The top bar offers back navigation. The content slot holds a scrolling column of inputs,
        // the start-or-cancel button and the two output fields, followed by the scan sheet, prompt
        // and photo picker overlays driven by the collected provider states.
        Scaffold(
            scaffoldState = scaffoldState,
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            text = stringResource(id = R.string.Diagnose_Device_Page),
                            overflow = TextOverflow.Ellipsis,
                            fontSize = 20.sp
                        )
                    },
                    navigationIcon = {
                        IconButton(
                            onClick = onNavigateBack
                        ) {
                            // The icon tint is fixed to gray, and the label comes from string
                            // resources for accessibility.
                            Icon(
                                imageVector = Icons.Default.ArrowBack,
                                tint = Color.Gray,
                                contentDescription = stringResource(id = R.string.Back)
                            )
                        }
                    },
                    backgroundColor = Color.Transparent,
                    elevation = 0.dp
                )
            },
            content = { paddingValues ->
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .padding(paddingValues)
                        .verticalScroll(rememberScrollState())
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = paddingModifier
                    ) {
                        //method
                        UbiMethod()
                        // The 14.7 dp start inset lines the divider up with the picker content
                        // above it.
                        Divider(
                            modifier = Modifier.padding(
                                start = 14.7.dp
                            )
                        )
                        // Passing textFieldColors down gives both ID fields the same transparent
                        // styling as the command field.
                        UBiPIDAndSN(
                            textFieldColors
                        )
                        UbiCMD(textFieldColors)
                        Spacer(modifier = Modifier.height(30.dp))
                        // The label and the action both follow currentTask. With no task, the
                        // click starts a run through sendCommand, which receives this screen's
                        // scope and context. With a task present, the click calls stopCommand.
                        UbiButton(
                            modifier = Modifier
                                .padding(start = 5.dp, end = 5.dp)
                                .fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                                contentColor = Color.White
                            ),
                            text = if (currentTask == null) stringResource(id = R.string.Diagnose_Message_StartDiagnose) else stringResource(
                                id = R.string.Diagnose_Message_CancelDiagnose
                            ),
                            enabled = true,
                            textColor = Color.White,
                            onClick = {
                                coroutineScope.launch {
                                    // The check uses the currentTask value read at the last
                                    // recomposition, not a fresh read at click time.
                                    if (currentTask == null) {
                                        diagnoseDeviceUiViewModel.sendCommand(coroutineScope, context)
                                    } else {
                                        diagnoseDeviceUiViewModel.stopCommand()
                                    }
                                }
                            }
                        )
                        // This large gap separates the controls from the console and result
                        // output.
                        Spacer(modifier = Modifier.height(128.dp))
                        // The field is display-only: readOnly plus a no-op onValueChange means the
                        // shown text always comes from the console flow.
                        OutlinedTextField(
                            value = consoleText,
                            onValueChange = { },
                            label = { Text(stringResource(id = R.string.Diagnose_Message_Console)) },
                            readOnly = true,
                            singleLine = false,
                            modifier = boarderModifier,
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        // The result flow uses the same read-only pattern. Both fields are
                        // multi-line, so long output wraps instead of being cut off.
                        OutlinedTextField(
                            value = resultState,
                            onValueChange = { },
                            label = { Text(stringResource(id = R.string.Diagnose_Message_Result)) },
                            readOnly = true,
                            singleLine = false,
                            modifier = boarderModifier
                        )
                        Spacer(modifier = Modifier.height(30.dp))
                    }
                }
                UbiScanCodeProviderModifier(scanCodeProviderState)
                UbiPromptProvider(promptProviderState)
                UbiPhotoPickerModifier(photoPickerState)
            }
        )
    }

    /**
     * The method picker is bound to the companion's method state. Because that state belongs to
     * the class and not to an instance, a choice stays in effect for later instances of the screen
     * for as long as the class is loaded.
     */
    @Composable
    fun UbiMethod() {
        Column(modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth()) {
            // The selected option is cast back to CommandMethod. The cast holds as long as the
            // picker only returns entries from the options list given here.
            UbiPicker(
                selection = method.value,
                options = CommandMethod.all,
                { Text(text = "Method") },
                onClick = {
                    method.value = it as CommandMethod
                }
            )
        }
    }

    /**
     * The command row has an editable field bound to the shared command state (70% of the width)
     * and the preset-command dropdown (30%).
     */
    @Composable
    fun UbiCMD(textFieldColors: TextFieldColors) {
        Row(modifier = Modifier
            .padding(start = 10.dp, end = 10.dp)
            .fillMaxHeight()
            .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,

            ) {
            Box(
                modifier = Modifier
                    .weight(0.7f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart
            ) {
                // Typing writes straight into command.value, the same state object the dropdown
                // sets. Either input therefore replaces the other's text.
                TextField(
                    value = command.value,
                    onValueChange = { command.value = it },
                    readOnly = false,
                    textStyle = TextStyle(fontSize = 14.sp),
                    placeholder = { Text(text = stringResource(id = R.string.Input_Placeholder)) },
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .border(BorderStroke(1.dp, colorResource(R.color.melroRioBorderColor)), shape = RoundedCornerShape(8.dp)),
                    colors = textFieldColors
                )
            }
            Box(
                modifier = Modifier
                    .weight(0.3f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart
            ) {
                UbiDropdownList()
            }
        }
    }

    @Composable
    fun UbiDropdownList() {

        // The expanded flag is remembered per composition, so the menu always starts closed when
        // the row enters composition.
        var expanded by remember {
            mutableStateOf(false)
        }

        val hoverColor = Color.Green

        Column(modifier = Modifier.padding(10.dp)) {
            // This green button only opens the menu; the actual choice is made in the menu items
            // below.
            UBiIconButton(
                backgroundColor = hoverColor,
                text = stringResource(id = R.string.Diagnose_Message_Command),
                imagePainter = painterResource(id = R.drawable.rectangle123),
                onClick = { expanded = true }
            )
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = {
                    expanded = false
                },
                modifier = Modifier.padding(start = 18.dp, end = 18.dp)
            ) {
                (DiagnoseDeviceUiViewModel.CommandOption.all).forEach {
                    // Choosing an option writes its asCommandString result into the shared command
                    // state, replacing any typed text, and then closes the menu. The item label is
                    // the option's toString.
                    DropdownMenuItem(onClick = {
                        var cmdType = it
                        if (cmdType != null) {
                            command.value = cmdType.asCommandString()
                        }
                        expanded = false
                    }) {
                        Text(text = it.toString())
                    }
                }
            }
        }
    }

    @Composable
    fun UbiPID(textFieldColors: TextFieldColors) {
        // The view model's product ID state is destructured into its current value and a setter.
        // Each keystroke writes straight into that shared state, which any other screen instance
        // reads as well.
        val (productId, setProductId) = DiagnoseDeviceUiViewModel.productId
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                // A fixed 80 dp label width with an 18 dp top inset lines the PID caption up with
                // the SN caption and with the text field baseline.
                Text(text = stringResource(id = R.string.Diagnose_Message_PID),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Start,
                    modifier = Modifier
                        .width(80.dp)
                        .padding(top = 18.dp))
                TextField(
                    value = productId,
                    onValueChange = setProductId,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(text = stringResource(id = R.string.Input_Placeholder)) },
                    colors = textFieldColors
                )
            }
            Divider()
        }
    }

    @Composable
    fun UbiSN(textFieldColors: TextFieldColors) {
        // Same pattern as the PID field: the shared serial number state is split into its value
        // and a setter that each edit calls directly.
        val (serialNumber, setSerialNumber) = DiagnoseDeviceUiViewModel.serialNumber
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                Text(text = stringResource(id = R.string.Diagnose_Message_SN),
                    fontSize = 14.sp,
                    modifier = Modifier
                        .width(80.dp)
                        .padding(top = 18.dp))
                TextField(
                    value = serialNumber,
                    onValueChange = setSerialNumber,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(text = stringResource(id = R.string.Input_Placeholder)) },
                    colors = textFieldColors
                )
            }
            Divider()
        }
    }

    /**
     * Draws a 24 dp icon, an 8 dp gap and a label inside a rounded button with white content.
     * contentDescription reuses the label text.
     */
    @Composable
    fun UBiIconButton(
        backgroundColor: Color,
        text: String,
        imagePainter: Painter,
        withBorder: Boolean = false,
        onClick: () -> Unit
    ) {
        val buttonColors = ButtonDefaults.buttonColors(
            backgroundColor = backgroundColor,
            contentColor = Color.White
        )
        // The blue border is drawn only when withBorder is true; otherwise the plain Modifier adds
        // nothing.
        val borderModifier = if (withBorder) {
            Modifier.border(
                border = BorderStroke(
                    width = 1.dp,
                    color = colorResource(id = R.color.melroRioBlueColor)
                ),
                shape = RoundedCornerShape(8.dp)
            )
        } else {
            Modifier
        }
        Button(
            onClick = onClick,
            modifier = borderModifier,
            shape = RoundedCornerShape(8.dp),
            colors = buttonColors
        ) {
            Image(
                painter = imagePainter,
                contentDescription = text,
                modifier = Modifier.size(24.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = text,
                modifier = Modifier.padding(start = 0.dp, bottom = 0.dp, top = 0.dp, end = 0.dp),
                textAlign = TextAlign.Center
            )
        }
    }


    /**
     * The caller's modifier is applied first, then fillMaxSize and a 48 dp height. The label is
     * bold and drawn in textColor, which overrides the content colour from colors.
     */
    @Composable
    fun UbiButton(
        modifier: Modifier = Modifier,
        colors: ButtonColors = ButtonDefaults.buttonColors(
            backgroundColor = colorResource(id = R.color.melroRioBlueColor),
            contentColor = Color.White
        ),
        text: String,
        enabled: Boolean,
        textColor: Color,
        onClick: () -> Unit
    ) {
        Button(
            onClick = onClick,
            modifier = modifier
                .fillMaxSize()
                .height(48.dp),
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
            colors = colors
        ) {
            Text(
                text = text,
                fontWeight = FontWeight.Bold,
                color = textColor
            )
        }
    }

    /**
     * These are the transport options listed by the method picker. Both entries use the same
     * string for key and label, and 0 for icon.
     */
    enum class CommandMethod(
        override var key: String,
        override var label: String,
        override var icon: Int
    ) : UbiPickerOption {
        AP("AP", "AP", 0),
        Bluetooth("Bluetooth", "Bluetooth", 0),
        ;

        companion object {
            /**
             * Returns the Kotlin enum entries in declaration order, AP then Bluetooth, which is
             * the order the picker lists them.
             */
            val all: List<CommandMethod>
                get() = entries
        }
    }

    /**
     * This state belongs to the class and is shared by every instance. command is assigned the
     * view model's commandString object, so writes through command.value land in that same object.
     * method starts at Bluetooth.
     */
    companion object {
        var command = DiagnoseDeviceUiViewModel.commandString
        val method: MutableState<CommandMethod> = mutableStateOf(CommandMethod.Bluetooth)

    }
}

// This is the shared entry point for scanning. The scan sheet can return a camera result,
// a request for manual entry or a request to pick a photo. Every other outcome ends as
// UserCancelled. The same routine as onClickScanCode in Compose, for the callers that take
// their states as State (DiagnoseDeviceScanCodeClick, DiagnoseDeviceUiCompose3).
internal suspend fun composeOnClickScanCode(
    diagnoseDeviceUiViewModel: DiagnoseDeviceUiViewModel,
    context: Context,
    scanCodeProviderState: State<UbiScanCodeProviderState>,
    promptProviderState: State<UbiPromptProviderState>,
    photoPickerState: State<UbiPhotoPickerState>,
    coroutineScope: CoroutineScope,
) {
    // The provider states are read through .value when each step runs. The routine therefore uses
    // the state objects current at that moment, not ones captured during composition.
    try {
        // open() suspends until the sheet closes; a Submit result carries the camera text, which
        // goes straight to processScanInput.
        when (val scanResult = scanCodeProviderState.value.open()) {
            is UbiScanCodeProviderState.Result.Submit -> {
                diagnoseDeviceUiViewModel.processScanInput(context, scanResult.result)
            }

            is UbiScanCodeProviderState.Result.Manually -> {
                // The manual branch opens a prompt with empty initial text. Any result other than
                // Submit ends as a cancel and is swallowed by the catch.
                val promptResult = promptProviderState.value.open(
                    type = PromptType.Text,
                    message = context.getString(R.string.ScanCode_Manually_Description),
                    initValue = "",
                    placeholder = context.getString(R.string.Input_Placeholder),
                    submitButtonLabel = context.getString(R.string.Submit)
                )

                if (promptResult is UbiPromptProviderState.Result.Submit) {
                    diagnoseDeviceUiViewModel.processScanInput(context, promptResult.result)
                } else throw UbiError.UserCancelled
            }

            is UbiScanCodeProviderState.Result.Album -> {
                val photoPickerResult = photoPickerState.value.open()
                if (photoPickerResult is UbiPhotoPickerState.Result.Submit) {
                    val opt = BitmapFactory.Options()
                    // Uses the same quarter-scale decoding as the in-class routine. Each side is
                    // divided by 4, so a 3000 x 2000 image becomes 750 x 500.
                    opt.inSampleSize = 4
                    // A null stream and a failed decode both raise MediaAndFilesNotAvailable, and
                    // use closes the stream either way.
                    val imageBitmap = context.contentResolver.openInputStream(
                        photoPickerResult.imageUri
                    )?.use { stream ->
                        BitmapFactory.decodeStream(stream, null, opt)
                    } ?: throw UbiError.MediaAndFilesNotAvailable
                    // Rotation 0 means the decoded bitmap is scanned without orientation
                    // correction, and the scanner client below accepts only QR codes.
                    val image = InputImage.fromBitmap(imageBitmap, 0)
                    val barcodeScanner = BarcodeScanning.getClient(
                        BarcodeScannerOptions
                            .Builder()
                            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                            .build()
                    )
                    // Success, no match and failure each end in exactly one handler call.
                    barcodeScanner.process(image)
                        .addOnSuccessListener { barcodes ->
                            barcodes.firstOrNull()?.rawValue?.let {
                                // This listener runs after the function has returned. The handler
                                // work is therefore launched in the caller's scope, and any error
                                // inside it bypasses this catch.
                                coroutineScope.launch {
                                    processScannedQrCode(diagnoseDeviceUiViewModel, context, it)
                                }
                            } ?: coroutineScope.launch {
                                processMissingQrCode(diagnoseDeviceUiViewModel, context)
                            }
                        }.addOnFailureListener {
                            coroutineScope.launch {
                                processUnrecognizedScan(diagnoseDeviceUiViewModel, context)
                            }
                        }.addOnCompleteListener { barcodeScanner.close() }
                } else throw UbiError.UserCancelled
            }

            else -> throw UbiError.UserCancelled
        }
    } catch (exception: Exception) {
        // UserCancelled returns quietly; any other exception, including one from the image branch,
        // is shown in the app's error dialog.
        if (exception is UbiError.UserCancelled) {
            return
        }
        UbiApp.singleton.dialogEventDispatcher.showError(
            context,
            exception
        )
    }
}

// The scan button checks the camera and image permissions, then scans or asks for them
// through the launcher.
@Composable
internal fun composeUBiPIDAndSN(
    ui: DiagnoseDeviceUi,
    coroutineScope: CoroutineScope,
    requestMultiplePermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    diagnoseDeviceUiViewModel: DiagnoseDeviceUiViewModel,
    scanCodeProviderState: State<UbiScanCodeProviderState>,
    promptProviderState: State<UbiPromptProviderState>,
    photoPickerState: State<UbiPhotoPickerState>,
    textFieldColors: TextFieldColors,
) {
    // Uses the same 70/30 layout as the local UBiPIDAndSN inside Compose, but reaches the PID, SN
    // and button composables through the DiagnoseDeviceUi instance passed in.
    Row(
        modifier = Modifier
            .padding(start = 12.dp, end = 12.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .weight(0.7f)
                .fillMaxHeight(),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,) {
            ui.UbiPID(textFieldColors)
            ui.UbiSN(textFieldColors) }
        }
        Box(
            modifier = Modifier
                .weight(0.3f)
                .padding(start = 10.dp, end = 10.dp, top=10.dp, bottom = 10.dp)
                .fillMaxHeight(),
            contentAlignment = Alignment.TopStart
        ) {
            ui.UBiIconButton(
                backgroundColor = MaterialTheme.colors.background,
                text = stringResource(id = R.string.Diagnose_Message_Scan),
                imagePainter = painterResource(id = R.drawable.qrcodeviewfinder),
                withBorder = true,
                onClick = {
                    coroutineScope.launch {
                        // Builds a DiagnoseDeviceScanCodeClick from the launcher, context, view
                        // model, the three provider states and the scope. The result is invoked
                        // immediately, with no arguments, inside a new coroutine on that same
                        // scope.
                        DiagnoseDeviceScanCodeClick(
                            requestMultiplePermissionsLauncher, context, diagnoseDeviceUiViewModel,
                            scanCodeProviderState, promptProviderState, photoPickerState, coroutineScope
                        )()
                    }
                }
            )
        }
    }
}
