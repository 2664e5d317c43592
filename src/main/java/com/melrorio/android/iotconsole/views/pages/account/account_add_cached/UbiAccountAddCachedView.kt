/*
 * Draws the add-cached-account screen in Compose and routes its events to submitAddCachedAccount.
 * Compose keeps the form text, the loading flag and the chosen server in remembered state, and
 * reads the 2FA prompt state from a top-level flow. That same state object goes both to the submit
 * call and to Ubi2FACodeProviderModifier, so a prompt opened during submission is the one drawn on
 * screen. While loading, the form is replaced by a logo and loading text, and on success the reset
 * callback clears both fields. The region action bar opens a dialog whose choices replace the
 * target server.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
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
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_2facode_provider.Ubi2FACodeProviderModifier
import com.melrorio.android.iotconsole.components.ubi_2facode_provider.Ubi2FACodeProviderState
import com.melrorio.android.iotconsole.components.ubi_custom_server_provider.UbiCustomServerProviderModifier
import com.melrorio.android.iotconsole.components.ubi_custom_server_provider.UbiCustomServerProviderState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.ui.theme.ubiRoundedBox
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.login.Logo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * As a top-level value, one provider state exists for the whole process and every Compose call
 * shares it. Nothing shown here emits a new value, and the screen collects only the read-only view
 * below.
 */
private val ubi2FACodeProviderStateFlow = MutableStateFlow(Ubi2FACodeProviderState())
internal val ubi2FACodeProviderState = ubi2FACodeProviderStateFlow.asStateFlow()

/**
 * This page adds a cached account. It has username and password fields, a region picker and a 2FA
 * prompt, and it submits through submitAddCachedAccount.
 */
class UbiAccountAddCachedView {

    @Composable
    fun Compose(onNavigateBack: () -> Unit) {

        // The composition's context is passed into the submit and the region actions, and it also
        // seeds the initial target server.
        val context = LocalContext.current
        // This scope is bound to the composition and is cancelled when the screen leaves it. It
        // drives the region actions and dialog callbacks, but not the submit.
        val coroutineScope = rememberCoroutineScope()
        // collectAsState recomposes the screen whenever the flow holds a new state object.
        val twoFACodeProviderState by ubi2FACodeProviderState.collectAsState()
        // The state object is passed both to the provider modifier and to the custom-server action,
        // so both work on the same remembered instance.
        val ubiServerProviderState = remember { UbiCustomServerProviderState() }

        // The submit callbacks set this flag. When true, the whole form is swapped for the loading
        // view, which also removes the submit button so it cannot be pressed again mid-request.
        var isLoading by remember { mutableStateOf(false) }
        // The MutableState objects are kept, not just the delegated vars, because
        // ConfigureCustomServerAction and ComposeDismissAndLaunch receive them and write to them
        // from outside this function.
        val showRegionsState = remember { mutableStateOf(false) }
        var showRegions by showRegionsState
        // UbiServer.current is read only on first composition, because remember keeps the result.
        // After that, only the regions dialog changes the target.
        val targetServerState = remember { mutableStateOf(UbiServer.current(context)) }
        var targetServer by targetServerState

        // These values are remembered above the loading branch, so their text survives while the
        // form is hidden and reappears if the submit fails. Only the reset callback clears them.
        var username by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }

        Box(modifier = Modifier.fillMaxSize()) {

            // This is drawn first in the Box, so it sits behind both the loading view and the
            // form.
            LoginLogoView()

            if (isLoading) {
                // The loading view shows the portrait logo, 120 dp wide, above the localized
                // loading text, centred on the screen.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box() {
                        Image(
                            painter = painterResource(id = R.drawable.logo_portrait),
                            contentDescription = null,
                            modifier = Modifier.width(120.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    Text(
                        text = stringResource(id = R.string.Loading),
                        modifier = Modifier.padding(horizontal = 8.dp),
                        textAlign = TextAlign.Center,
                        fontSize = 16.sp,
                    )
                }
            } else {
                // The form branch holds the back button row, the logo and the translucent card
                // with the inputs, followed by the provider modifier and the regions dialog when
                // it is open.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = UbiAppStyle.styleSheet.ubiVerticalGap)
                    ,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                        ,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Navigation is left to the caller through onNavigateBack.
                        IconButton(
                            onClick = onNavigateBack,
                            content = {
                                Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "BackButton")
                            }
                        )
                    }
                    Box() {
                        Logo()
                    }
                    // Modifier order matters here. The border follows the rounded shape, then clip
                    // keeps the 50 percent background inside the same corners.
                    Box(
                        modifier = Modifier
                            .padding(
                                horizontal = UbiAppStyle.styleSheet.ubiHorizontalGap,
                                vertical = UbiAppStyle.styleSheet.ubiVerticalGap,
                            )
                            .border(
                                BorderStroke(1.dp, MaterialTheme.colors.background),
                                MaterialTheme.shapes.ubiRoundedBox,
                            )
                            .clip(MaterialTheme.shapes.ubiRoundedBox)
                            .background(MaterialTheme.colors.background.copy(alpha = 0.5f))
                    ) {
                        // spacedBy uses the style sheet's vertical gap, so the inputs, button,
                        // region bar and notice stay evenly spaced.
                        Column(
                            modifier = Modifier.padding(
                                vertical = UbiAppStyle.styleSheet.ubiVerticalGap,
                            ),
                            verticalArrangement = Arrangement.spacedBy(UbiAppStyle.styleSheet.ubiVerticalGap),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Each edit writes the remembered state, which recomposes and feeds
                            // the new text back as the field's value.
                            BuildInputUsername(username = username, onUsernameChanged = {
                                username = it
                            })
                            BuildInputPassword(password = password, onPasswordChanged = {
                                password = it
                            })
                            // The lambda reads username, password and targetServer at click time,
                            // so it submits the latest values. Reset empties both text fields but
                            // leaves the chosen server as it is.
                            BuildButtonSubmit(onClickSubmit = {
                                onClickSubmit(
                                    context = context,
                                    username = username,
                                    password = password,
                                    server = targetServer,
                                    twoFACodeProviderState = twoFACodeProviderState,
                                    onLoadingChange = {
                                        isLoading = it
                                    },
                                    reset = {
                                        username = ""
                                        password = ""
                                    }
                                )
                            })
                            // This adds 8 dp on top of the column's own spacing before the region
                            // bar.
                            Spacer(modifier = Modifier.size(8.dp))
                            // Tapping the region label only sets showRegions, which composes
                            // RegionsPanel below on the next recomposition.
                            BuildRegionActionBar(server = targetServer) {
                                coroutineScope.launch {
                                    showRegions = true
                                }
                            }
                            Notice()
                        }
                    }
                }
                // This is composed only in the form branch, and it uses the same remembered state
                // that ConfigureCustomServerAction receives.
                UbiCustomServerProviderModifier(providerState = ubiServerProviderState)
                if (showRegions) {
                    RegionsPanel(
                        server = targetServer,
                        onDismissRequest = {
                            showRegions = false
                        },
                        // Only a valid custom endpoint changes targetServer. Cancelling closes the
                        // panel and keeps the previous target.
                        onClickCustomServer = ConfigureCustomServerAction(
                            coroutineScope, ubiServerProviderState, context, targetServerState, showRegionsState
                        ),
                        // The panel is hidden before detection runs, so it does not stay open
                        // while the lookup is in progress; a failed lookup keeps the target.
                        onClickAutoDetect = ComposeDismissAndLaunch(
                            coroutineScope, showRegionsState, context, targetServerState
                        ),
                        onClick = { newServer ->
                            coroutineScope.launch {
                                // The dialog is hidden and the picked server applied in the same
                                // coroutine, and BuildRegionActionBar then shows the new label.
                                showRegions = false
                                targetServer = newServer
                            }
                        },
                    )
                }
            }
            // This sits outside the loading if/else, so the 2FA provider stays composed in both
            // branches. A code prompt raised during the submit can then appear over the loading
            // view.
            twoFACodeProviderState.let {
                Ubi2FACodeProviderModifier(it)
            }
        }
    }

    @Composable
    fun LoginLogoView() {
        // The background drawable fills the whole Box. FillBounds stretches it to the screen
        // without keeping its aspect ratio, and the theme background colour shows behind any
        // transparent parts.
        Image(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colors.background),
            painter = painterResource(id = R.drawable.login_background_portrait),
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
        )
    }

    // The modifier argument goes to the text field, not the Row. The test tag lets UI tests find
    // the field, and singleLine keeps it to one line.
    @Composable
    fun BuildInputUsername(
        modifier: Modifier = Modifier,
        username: String,
        onUsernameChanged: (String) -> Unit,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = username,
                onValueChange = onUsernameChanged,
                modifier = modifier
                    .testTag("LoginUi_username")
                    .fillMaxWidth()
                    .padding(horizontal = UbiAppStyle.styleSheet.ubiHorizontalGap),
                label = { Text(text = stringResource(id = R.string.LoginUi_Username)) },
                leadingIcon = { Icon(painter= painterResource(R.drawable.ic_outline_person_48), null, tint = colorResource(id = R.color.melroRioBlueColor)) },
                singleLine = true,
            )
        }
    }

    // PasswordVisualTransformation masks only what is drawn. onPasswordChanged still receives the
    // plain text, and that plain text is what the submit sends.
    @Composable
    fun BuildInputPassword(
        modifier: Modifier = Modifier,
        password: String,
        onPasswordChanged: (String) -> Unit,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextField(
                value = password,
                onValueChange = onPasswordChanged,
                modifier = modifier
                    .testTag("LoginUi_password")
                    .fillMaxWidth()
                    .padding(horizontal = UbiAppStyle.styleSheet.ubiHorizontalGap),
                label = { Text(text = stringResource(R.string.LoginUi_Password)) },
                leadingIcon = { Icon(painter = painterResource(R.drawable.ic_baseline_lock_48), null, tint = colorResource(id = R.color.melroRioBlueColor)) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
        }
    }

    // Draws a full-width submit button and forwards the click unchanged to onClickSubmit.
    @Composable
    fun BuildButtonSubmit(
        modifier: Modifier = Modifier,
        onClickSubmit: () -> Unit,
    ) {

        // The 20 dp side padding keeps the button inside the card. The 48 dp height and 8 dp
        // corner radius are set on the Button itself.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // The button stays enabled even when the fields are empty, so blank values are still
            // passed on to submitAddCachedAccount.
            Button(
                onClick = onClickSubmit,
                modifier = Modifier
                    .padding(vertical = 8.dp)
                    .height(48.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                    contentColor = Color.White
                ),
                content = {
                    Text(text = stringResource(id = R.string.LoginUi_Submit))
                },
            )
        }
    }

    // Wraps RegionsPanelContent in a dialog that closes on back press or an outside tap, both
    // through onDismissRequest. usePlatformDefaultWidth false lets the content set its own width,
    // and SecureFlagPolicy.Inherit copies the parent window's secure flag.
    @Composable
    fun RegionsPanel(
        server: UbiServer?,
        onDismissRequest: () -> Unit,
        onClickCustomServer: () -> Unit,
        onClickAutoDetect: () -> Unit,
        onClick: (UbiServer) -> Unit,
    ) {
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                securePolicy = SecureFlagPolicy.Inherit,
                usePlatformDefaultWidth = false,
            )
        ) {
            // The dialog and its content get the same onDismissRequest, so closing from inside the
            // panel or from outside ends in the same callback.
            RegionsPanelContent(
                onDismissRequest = onDismissRequest,
                server = server,
                onClickCustomServer = onClickCustomServer,
                onClickAutoDetect = onClickAutoDetect,
                onClick = onClick,
            )
        }
    }

    // Shows the region caption next to the server's endPointLabel, and only the label text is
    // clickable. The same modifier argument is applied to both rows this function emits.
    @Composable
    fun BuildRegionActionBar(
        modifier: Modifier = Modifier,
        server: UbiServer?,
        onClickChangeRegion: () -> Unit,
    ) {

        Row(
            modifier = modifier
                .padding(horizontal = 28.dp)
                .fillMaxWidth()
            ,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = stringResource(id = R.string.UbiAccountAddCachedView_Region),
                fontSize = 12.sp,
            )
            Spacer(modifier = Modifier.size(8.dp))
            // The Elvis operator shows the literal N/A when server is null, and the label stays
            // tappable so a region can still be chosen.
            Text(
                text = server?.endPointLabel ?: "N/A",
                modifier = Modifier
                    .clickable {
                        onClickChangeRegion()
                    },
                style = UbiAppStyle.styleSheet.textStyleClickable.plus(
                    TextStyle(fontSize = 12.sp)
                )
            )
        }

        // It appears only when the server is non-null and isRegionCustom is true, and it shows the
        // raw endPoint.
        server?.let {
            if (it.isRegionCustom()) {
                Row(
                    modifier = modifier
                        .padding(horizontal = 28.dp)
                        .fillMaxWidth()
                    ,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.desktopcomputer),
                        contentDescription = null,
                        modifier = Modifier
                            .size(12.dp),
                        tint = colorResource(id = R.color.melroRioLoginTextColor).copy(alpha = 0.6f),
                    )
                    Text(
                        modifier = Modifier.padding(start = 12.dp),
                        text = it.endPoint,
                        color = colorResource(id = R.color.melroRioLoginTextColor).copy(alpha = 0.6f),
                        style = TextStyle(fontSize = 12.sp),
                    )
                }
            }
        }
    }

    // Shows the screen's fixed notice text as an Info panel below the inputs.
    @Composable
    fun Notice() {
        UbiMessagePanel(
            Modifier.padding(horizontal = 20.dp),
            stringResource(id = R.string.UbiAccountAddCachedView_Notice),
            MessageType.Info
        )
    }

    // ==============================
    // region Events
    // ==============================

    fun onClickSubmit(
        context: Context,
        username: String,
        password: String,
        server: UbiServer,
        twoFACodeProviderState: Ubi2FACodeProviderState,
        onLoadingChange: (Boolean) -> Unit,
        reset: () -> Unit,
    ) {
        // Each click makes its own scope on the main dispatcher, separate from the
        // rememberCoroutineScope used for the region actions. submitAddCachedAccount then switches
        // to the IO dispatcher for the actual work.
        val coroutineScope = CoroutineScope(Dispatchers.Main)
        coroutineScope.launch {
            submitAddCachedAccount(
                context = context,
                onLoadingChange = onLoadingChange,
                username = username,
                password = password,
                server = server,
                twoFACodeProviderState = twoFACodeProviderState,
                reset = reset,
            )
        }
    }

    // endregion
}
