/*
 * Draws the login screen: a full-screen background image, a centered card with username and
 * password fields, a sign-in button, link actions and a region selector, plus a bottom region
 * dialog. LoginUi owns the remembered provider states and the coroutine scope, and passes lambdas
 * down to LoginBox, which renders from the top-level snapshot state loginPhase and currentServer
 * rather than from its own parameters alone. Clicks are forwarded to the view model or to helper
 * flows launched on the remembered scope, some on Dispatchers.IO. The region dialog appears only
 * while isPresentedRegionSheet holds true.
 */
package com.melrorio.android.iotconsole.views.pages.login

import android.content.Context
import android.view.Gravity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Language
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiAppLocalSettings
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.ubi_2facode_provider.Ubi2FACodeProviderModifier
import com.melrorio.android.iotconsole.components.ubi_2facode_provider.Ubi2FACodeProviderState
import com.melrorio.android.iotconsole.components.ubi_custom_server_provider.UbiCustomServerProviderModifier
import com.melrorio.android.iotconsole.components.ubi_custom_server_provider.UbiCustomServerProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProvider
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewModifier
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.ui.theme.ubiRoundedBox
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

var viewModel: LoginUiViewModel = LoginUiViewModel()
/**
 * File-level snapshot state shared by every composable here: assigning it from anywhere recomposes
 * the ones that read it. LoginBox shows the checking view only for Signing; Idle and every other
 * phase show the form.
 */
var loginPhase: LoginPhase by mutableStateOf<LoginPhase>(LoginPhase.Idle)
/**
 * Null until assigned elsewhere. While null, the region bar shows "N/A", the custom endpoint row
 * is hidden and the register/privacy/forgot links are shown.
 */
var currentServer: UbiServer? by mutableStateOf<UbiServer?>(null)

/**
 * Builds the screen and wires every user action. The field values come from the view model's state
 * and the server from the file-level currentServer, so the visible form changes whenever either is
 * written.
 */
@Composable
fun LoginUi(
    modifier: Modifier = Modifier,
    context: Context = LocalContext.current,
    model: LoginUiViewModel=viewModel()
) {
    // Scope bound to this composition. Every launch below, including those started inside
    // LaunchedEffect, is cancelled when LoginUi leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    // uiState() is called again on each recomposition. Reading .value inside the LoginBox
    // arguments makes this composable recompose when username or password change.
    val modelState = model.uiState()
    // Each provider state is remembered, so the same instance survives recomposition. It is handed
    // both to its provider composable further down and to the flow that drives it, which is what
    // links a trigger to its display.
    val webViewState = remember { UbiWebViewState() }
    val twoFACodeProviderState = remember { Ubi2FACodeProviderState() }
    val customServerProviderState = remember { UbiCustomServerProviderState() }
    val systemConfirmationsProviderState = remember { UbiSystemConfirmationsProviderState() }
    // Looked up on every recomposition; its only use here is as the source for
    // collectAlphaChannel.
    val settings = UbiAppLocalSettings.getInstance(context)
    // True shows RegionsPanel. It is set by setRegionSheetPresented, cleared by dismiss and
    // auto-detect, and also handed to customServerFlow and saveServerFlow.
    val isPresentedRegionSheet = remember { mutableStateOf(false) }
    // Stays false until collectAlphaChannel fills it on IO. The login callback reads .value only
    // at click time, so a click before loading finishes passes false.
    val isAlphaChannel = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time LoginUi enters the composition. Both jobs go to
    // coroutineScope instead of the effect's own scope and run concurrently: setup on the scope's
    // dispatcher, the alpha-channel collection on IO.
    LaunchedEffect(Unit) {
        coroutineScope.launch { loginUiSetup(context, coroutineScope,model) }
        coroutineScope.launch(Dispatchers.IO) {
            collectAlphaChannel(settings,isAlphaChannel)
        }
    }

    // With enabled = false this handler never intercepts back presses. They go to the next
    // handler.
    BackHandler(enabled = false, onBack = LoginUiNoOp)
    // Children stack in order: background image, form column, provider overlays, then the region
    // dialog. Later children draw above earlier ones.
    Box(
        modifier = modifier
            .fillMaxSize(),
    ) {
        // FillBounds stretches the image to the screen and ignores its aspect ratio. The
        // background color fills wherever the image is transparent.
        Image(
            modifier = Modifier
                .fillMaxSize()
                .background(color = MaterialTheme.colors.background),
            painter = painterResource(id = R.drawable.login_background_portrait),
            contentDescription = null,
            contentScale = ContentScale.FillBounds
        )
        // Centers the login card vertically. The trailing Spacer at the end of the column lifts
        // the card above true center.
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Center
        ) {
            // Login runs directly on the click thread and passes the 2FA provider state, so a code
            // prompt can appear through Ubi2FACodeProviderModifier. Each link click starts a new
            // IO coroutine, so repeated taps start repeated calls.
            LoginBox(
                server = currentServer,
                username = modelState.value.username,
                onUsernameChanged = { model.updateUsername(it) },
                password = modelState.value.password,
                onPasswordChanged = { model.updatePassword(it) },
                onClickLogin = { model.login(context,isAlphaChannel.value,twoFACodeProviderState) },
                onClickRegister = {
                    coroutineScope.launch(Dispatchers.IO) {
                        openRegisterPage(webViewState,context)
                    }
                },
                onClickPrivacy = {
                    coroutineScope.launch(Dispatchers.IO) {
                        openPrivacyPage(webViewState,context)
                    }
                },
                onClickForgot = {
                    coroutineScope.launch(Dispatchers.IO) {
                        openForgotPage(webViewState,context)
                    }
                },
                onClickChangeRegion = {
                    coroutineScope.launch(Dispatchers.IO) {
                        // The dialog does not open here; it appears on the recomposition after the
                        // flag reads true.
                        setRegionSheetPresented(isPresentedRegionSheet)
                    }
                })
            // Four vertical gaps of extra space under the card; with a 10.dp gap that is 40.dp,
            // shifting the card up by half of that.
            Spacer(modifier = Modifier.height(UbiAppStyle.styleSheet.ubiVerticalGap * 4))
        }

        // Placed after the column so their content draws above the form inside the Box.
        Ubi2FACodeProviderModifier(providerState = twoFACodeProviderState)
        UbiCustomServerProviderModifier(providerState = customServerProviderState)
        UbiSystemConfirmationsProvider(providerState = systemConfirmationsProviderState)
        UbiWebViewModifier(providerState = webViewState)

        // Removing RegionsPanel from the composition is what closes the dialog, so every path that
        // clears this flag dismisses it.
        if (isPresentedRegionSheet.value) {
            RegionsPanel(
                onDismissRequest = remember(isPresentedRegionSheet) { { isPresentedRegionSheet.value = false } },
                onClickCustomServer = {
                    // custom server
                    coroutineScope.launch {
                        // Unlike auto-detect, the sheet flag is not cleared before this launch.
                        // The flag and the provider state are passed into customServerFlow
                        // instead.
                        customServerFlow(customServerProviderState,context,isPresentedRegionSheet)
                    }
                },
                onClickAutoDetect = {
                    // auto detect
                    isPresentedRegionSheet.value = false
                    coroutineScope.launch {
                        determineServerFlow(context)
                    }

                }) { server ->
                coroutineScope.launch {
                    saveServerFlow(server,isPresentedRegionSheet)
                }
            }
        }
    }
}
/**
 * Renders either the checking view or the form card. The branch is chosen by the file-level
 * loginPhase, and link visibility by the file-level currentServer, not by the server parameter.
 * LoginUi passes currentServer as server, so the two agree there.
 */
@Composable
fun LoginBox(
    modifier: Modifier = Modifier,
    server: UbiServer?,
    username:String,
    onUsernameChanged: (text:String) -> Unit,
    password:String,
    onPasswordChanged: (text:String) -> Unit,
    onClickLogin: () -> Unit,
    onClickRegister: () -> Unit,
    onClickPrivacy: () -> Unit,
    onClickForgot: () -> Unit,
    onClickChangeRegion: () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = UbiAppStyle.styleSheet.ubiVerticalGap),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Half a vertical gap above either branch. It is built on the caller's modifier chain
        // rather than on a fresh Modifier.
        Spacer(modifier = modifier.height(UbiAppStyle.styleSheet.ubiVerticalGap / 2))
        // A smart-cast is not needed: the branch only tests the type. A Signing phase hides the
        // inputs entirely, so no further clicks reach login until the phase changes.
        when(loginPhase){
            is LoginPhase.Signing -> {
                // Centered logo and message filling the available area, used while credentials are
                // being checked.
                Column(
                    modifier= androidx.compose.ui.Modifier
                        .fillMaxSize(),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                ) {
                    Box() {
                        Image(
                            painter = painterResource(R.drawable.logo_portrait),
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = androidx.compose.ui.Modifier
                                .width(120.dp)
                        )
                    }
                    // The message resource takes a format argument, which is filled with an empty
                    // string.
                    Text(
                        modifier = androidx.compose.ui.Modifier.padding(horizontal = 8.dp), text = stringResource(R.string.CheckingAuthInfo, ""),
                        textAlign = TextAlign.Center, fontSize = 16.sp)
                }
            }

            else -> {
                // Wrapping Logo in a Box adds no layout; the logo keeps its own 120.dp width.
                Box() {
                    Logo()
                }

                // Modifier order matters: padding comes first so the border sits inside it, and
                // clip precedes background so the half-transparent fill follows the rounded shape.
                Box(
                    modifier = modifier
                        .padding(
                            horizontal = UbiAppStyle.styleSheet.ubiHorizontalGap,
                            vertical = UbiAppStyle.styleSheet.ubiVerticalGap
                        )
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colors.background,
                            shape = MaterialTheme.shapes.ubiRoundedBox
                        )
                        .clip(MaterialTheme.shapes.ubiRoundedBox)
                        .background(color = MaterialTheme.colors.background.copy(alpha = 0.5f))
                ) {
                    // spacedBy inserts one vertical gap between each pair of children, on top of
                    // any spacing those children add themselves.
                    Column(
                        modifier = modifier
                            .padding(vertical = UbiAppStyle.styleSheet.ubiVerticalGap),
                        verticalArrangement = Arrangement.spacedBy(UbiAppStyle.styleSheet.ubiVerticalGap),
                        horizontalAlignment = Alignment.Start
                    ) {
                        BuildInputUsername(username = username,onUsernameChanged=onUsernameChanged)
                        BuildInputPassword(password = password, onPasswordChanged = onPasswordChanged)

                        BuildButtonSignIn(modifier = modifier, onClickLogin = onClickLogin)
                        // Links are shown when currentServer is null (the run branch) or not
                        // custom. For a custom server, also runs but emits nothing, and run is
                        // skipped because also returns the non-null server.
                        currentServer?.also {
                            if (!it.isRegionCustom())
                                BuildMiscActionBar(
                                    modifier = modifier,
                                    onClickRegister = onClickRegister,
                                    onClickPrivacy = onClickPrivacy,
                                    onClickForgot = onClickForgot
                                )
                        } ?: run {
                            BuildMiscActionBar(
                                modifier = modifier,
                                onClickRegister = onClickRegister,
                                onClickPrivacy = onClickPrivacy,
                                onClickForgot = onClickForgot
                            )
                        }
                        // Adds 8.dp between the links and the region bar in addition to the
                        // spacedBy gaps on both sides.
                        Spacer(
                            modifier = Modifier
                                .size(8.dp)
                        )
                        BuildRegionActionBar(
                            modifier = modifier,
                            server = server,
                            onClickChangeRegion = onClickChangeRegion,
                        )
                    }
                }
            }
        }
    }
}
/**
 * Same 120.dp, Fit-scaled image as the Signing branch, so switching phases does not resize the
 * logo.
 */
@Composable
fun Logo(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.logo_portrait),
        contentDescription = null,
        contentScale = ContentScale.Fit,
        modifier = modifier
            .width(120.dp)
    )
}
/**
 * The caller's modifier goes to the text field, not the Row. The testTag lets UI tests find the
 * field, and singleLine keeps the entry to one line.
 */
@Composable
fun BuildInputUsername(
    modifier: Modifier = Modifier,
    username:String,
    onUsernameChanged: (text:String) -> Unit,
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Fully controlled: the shown text is always the username argument, so typing has no
        // visible effect unless onUsernameChanged leads to a new value being passed back.
        OutlinedTextField(
            value = username,
            onValueChange = onUsernameChanged,
            modifier = modifier
                .testTag("LoginUi_username")
                .fillMaxWidth()
                .padding(horizontal = UbiAppStyle.styleSheet.ubiHorizontalGap),
            label = {
                Text(
                    stringResource(R.string.Username),
                    color = colorResource(id = R.color.melroRioOnBackgroundColor)
                )
            },
            leadingIcon = { Icon(Icons.Filled.AccountCircle, contentDescription = null) },

            singleLine = true,
        )
    }
}
/**
 * Same structure as the username field. PasswordVisualTransformation only masks what is drawn;
 * onPasswordChanged still receives the plain text.
 */
@Composable
fun BuildInputPassword(
    modifier: Modifier = Modifier,
    password: String,
    onPasswordChanged: (text: String) -> Unit,
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        OutlinedTextField(
            value = password,
            onValueChange = onPasswordChanged,
            modifier = modifier
                .testTag("LoginUi_password")
                .fillMaxWidth()
                .padding(horizontal = UbiAppStyle.styleSheet.ubiHorizontalGap),
            label = {
                Text(
                    stringResource(R.string.Ubi_Password),
                    color = colorResource(id = R.color.melroRioOnBackgroundColor)
                )
            },
            leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
    }
}
/**
 * The button spans the row width minus 20.dp on each side.
 */
@Composable
fun BuildButtonSignIn(modifier: Modifier = Modifier, onClickLogin: () -> Unit) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // The padding comes before height, so the slot is 64.dp tall: 8.dp above, a 48.dp button,
        // 8.dp below.
        Button(
            modifier = Modifier
                .testTag("LoginUi_btn_login")
                .padding(vertical = 8.dp)
                .height(48.dp)
                .fillMaxWidth(),
            onClick = onClickLogin,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                contentColor = Color.White
            )
        ) {
            Text(text = stringResource(R.string.melrorio_login))
        }
    }
}
/**
 * Three clickable labels: each click calls its callback once, with no debounce.
 */
@Composable
fun BuildMiscActionBar(
    modifier: Modifier = Modifier,
    onClickRegister: () -> Unit,
    onClickPrivacy: () -> Unit,
    onClickForgot: () -> Unit,
) {
    Row(
        modifier = modifier
            .padding(horizontal = 28.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            modifier = Modifier.clickable { onClickRegister() },
            text = stringResource(R.string.Login_Register), fontSize = 12.sp,textAlign = TextAlign.Center)
        // The two weight(1f) spacers split the leftover width equally. Register is pushed to the
        // start, forgot to the end and privacy to the middle, so the Row's Center arrangement has
        // no visible effect.
        Spacer(
            modifier = Modifier.weight(1f)
        )
        Text(
            modifier = Modifier
                .padding(horizontal = 4.dp)
                .clickable { onClickPrivacy() },
            text = stringResource(R.string.Privacy), fontSize = 12.sp,textAlign = TextAlign.Center)
        Spacer(
            modifier = Modifier.weight(1f)
        )
        Text(
            modifier = Modifier.clickable { onClickForgot() },
            text = stringResource(R.string.Login_Forgot), fontSize = 12.sp,textAlign = TextAlign.Center)
    }
}
/**
 * Emits the region line and, for a custom server, an endpoint line. Both Rows go straight into the
 * caller's Column, so its spacedBy gap separates them.
 */
@Composable
fun BuildRegionActionBar(
    modifier: Modifier = Modifier,
    server: UbiServer?,
    onClickChangeRegion: () -> Unit
) {
    // Kept as a Float and converted with .dp, giving 28.dp side padding on both rows.
    val gap = 28.0F
    Row(
        modifier = modifier
            .padding(horizontal = gap.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Text(text = stringResource(R.string.Login_Region),fontSize = 12.sp,)
        Spacer(modifier = Modifier.size(8.dp))
        // The elvis shows "N/A" when server is null or its endPointLabel is null. Tapping the
        // label is the only way to open the region dialog from this screen.
        Text(
            modifier = Modifier.clickable { onClickChangeRegion() },
            text=server?.endPointLabel?:"N/A",
            style = UbiAppStyle.styleSheet.textStyleClickable.plus(TextStyle(fontSize = 12.sp))
        )
    }
    // Reads the file-level currentServer, not the server parameter, to decide whether the endpoint
    // row appears.
    currentServer?.also {
        if (it.isRegionCustom()) {
            Row(
                modifier = modifier
                    .padding(horizontal = gap.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.desktopcomputer),
                    contentDescription = null,
                    tint = colorResource(
                        id = R.color.melroRioLoginTextColor
                    ).copy(alpha = 0.6f),
                    modifier = Modifier.size(12.dp)
                )
                // Shows the raw endpoint of the custom server, tinted the same as the icon at 60%
                // alpha.
                Text(
                    modifier = Modifier.padding(start = 12.dp), text = currentServer!!.endPoint,
                    color = colorResource(
                        id = R.color.melroRioLoginTextColor
                    ).copy(alpha = 0.6f),
                    style = TextStyle(fontSize = 12.sp)
                )
            }
        }
    }
}
/**
 * Bottom-anchored region picker. Rows list every entry in UbiServer.allServers, then auto-detect,
 * then custom server. Each row only reports the tap; closing is left to the caller's flag.
 */
@Composable
fun RegionsPanel(
    onDismissRequest: () -> Unit,
    onClickCustomServer: () -> Unit,
    onClickAutoDetect: () -> Unit,
    onClick: (UbiServer) -> Unit,
) {
    // Back press and outside taps both route to onDismissRequest. usePlatformDefaultWidth = false
    // lets the content span the full screen width, and Inherit takes the secure-window flag from
    // the parent window.
    Dialog(
        onDismissRequest = { onDismissRequest() },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
            securePolicy = SecureFlagPolicy.Inherit
        )
    )
    {
        // Inside a Compose Dialog, the view's parent provides the dialog window. Setting BOTTOM
        // gravity anchors the panel to the screen bottom; this is repeated on every recomposition
        // of the dialog content.
        val dialogWindowProvider:DialogWindowProvider = LocalView.current.parent as DialogWindowProvider
        dialogWindowProvider.window.apply {
            setGravity(Gravity.BOTTOM)
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colors.background,
                    shape = RoundedCornerShape(
                        topStart = 16.dp,
                        topEnd = 16.dp,
                    )
                )
                .height(((UbiServer.allServers.size + 3) * 56).dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The header's dismiss action calls the same onDismissRequest as back press and
                // outside taps.
                UbiRoundDivider(
                    mode = UbiRoundDividerMode.WithTitle,
                    onClickDismiss = { onDismissRequest() },
                    title = {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                modifier = Modifier.padding(3.dp),
                                imageVector = Icons.Outlined.Language,
                                contentDescription = null,
                                tint = MaterialTheme.colors.onBackground
                            )
                            Text(
                                modifier = Modifier.padding(3.dp),
                                text = stringResource(R.string.Login_Region),
                                fontSize = 16.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                )
                // The list sits on a rounded element-colored card filling what remains below the
                // header.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                            shape = RoundedCornerShape(16.dp)
                        )
                ) {
                    // Lazy, so rows are composed only as they scroll into view when the list is
                    // taller than the panel.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Each server row is 56.dp tall and passes its own server to onClick.
                        items(UbiServer.allServers) { server ->
                            Row(
                                modifier = Modifier
                                    .clickable {
                                        onClick(server)
                                    }
                                    .height(56.dp)
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    modifier = Modifier.padding(12.dp),
                                    text = server.endPointLabel
                                )
                            }
                        }
                        // Fixed row placed after every server row.
                        item {
                            Row(
                                modifier = Modifier
                                    .clickable {
                                        onClickAutoDetect()
                                    }
                                    .height(56.dp)
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    modifier = Modifier.padding(12.dp),
                                    text = stringResource(R.string.Login_Region_auto_detect)
                                )
                            }
                        }
                        // Last row; it only calls onClickCustomServer, and the caller decides what
                        // follows.
                        item {
                            Row(
                                modifier = Modifier
                                    .clickable {
                                        onClickCustomServer()
                                    }
                                    .height(56.dp)
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    modifier = Modifier.padding(12.dp),
                                    text = stringResource(R.string.Login_Region_enter_custom)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
