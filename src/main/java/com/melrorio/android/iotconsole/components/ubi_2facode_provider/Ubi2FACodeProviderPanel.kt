/*
 * Shows a dialog anchored to the bottom of the screen that asks for a second-factor code, either
 * from an authenticator app or as a recovery code, and passes the typed text to the caller. One
 * remembered mode state decides which message, placeholder, input field and switch link are drawn,
 * while one remembered codeValue string backs both input fields. Dismissal reaches onClickDismiss
 * through a coroutine wrapper for dialog dismiss requests, and directly for taps on the title bar.
 * Submitting calls onSubmit with the current mode and text, and nothing here closes the dialog
 * afterwards, so the caller decides when it goes away.
 */
package com.melrorio.android.iotconsole.components.ubi_2facode_provider

import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * allowRecoveryCode decides the link under the input in app mode: Yes shows a clickable switch,
 * Disabled shows nothing, and any other value shows a non-clickable notice; dismissOnClickOutside
 * is passed straight to the dialog properties.
 */
@Composable
fun Ubi2FACodeProviderPanel(
    allowRecoveryCode: AllowRecoveryCode,
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    onSubmit: (mode: Mode, code: String) -> Unit,
) {
    val animateTrigger = remember { mutableStateOf(false) }
    // Starts in AuthApp mode on every new composition of the panel; only the two switch rows below
    // change it.
    val mode = remember { mutableStateOf(Mode.AuthApp) }
    // Shared by both input fields and never cleared on a mode switch, so text typed as a recovery
    // code stays in the field after switching back to the app input.
    var codeValue by remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once when the panel enters composition and reads codeValue only at
    // that moment, when it is still the initial empty string.
    LaunchedEffect(Unit) {
        launch {
            animateTrigger.value = codeValue.isNotEmpty()
        }
    }

    // Tied to this composable's lifetime, so a launched dismiss is cancelled if the panel leaves
    // composition first.
    val animateScope = rememberCoroutineScope()

    // Forwards the text exactly as typed, including an empty string; no length or format check
    // happens here.
    fun goAhead(mode: Mode) {
        onSubmit(mode, codeValue)
    }

    // Used only as the dialog's onDismissRequest, which fires on back press and, when
    // dismissOnClickOutside is true, on a tap outside the panel.
    fun onClickDismissWithAnim() {
        animateScope.async {
            onClickDismiss()
        }
    }

    // Local composable so it can reach onClickDismiss without parameters; it is drawn only when
    // the title string is not empty.
    @Composable
    fun TitleBar(
        text: String,
    ) {
        UbiRoundDivider(
            UbiRoundDividerMode.WithTitle,
            {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.melroRioPrimaryColor))
                        .padding(8.dp)
                        .pointerInput(Unit) {
                            // A tap anywhere on the title row calls onClickDismiss directly,
                            // without the coroutine wrapper used for dialog dismiss requests.
                            detectTapGestures(onTap = { onClickDismiss() })
                        },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text,
                        color = MaterialTheme.colors.primaryVariant,
                        fontSize = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            },
            { onClickDismiss() },
        )
    }

    // Passes a limitInput of 100 with the default keyboard, against 8 with a numeric password
    // keyboard for the app code.
    @Composable
    fun RecoveryCodeInput(
        placeholder: String,
    ) {
        UbiTextField(
            text = codeValue,
            limitInput = 100,
            placeholder = placeholder,
            onValueChange = { codeValue = it },
        )
    }

    @Composable
    fun AuthAppInput(
        placeholder: String,
    ) {
        UbiTextField(
            type = KeyboardType.NumberPassword,
            text = codeValue,
            limitInput = 8,
            placeholder = placeholder,
            onValueChange = { codeValue = it },
        )
    }

    // usePlatformDefaultWidth is false so the panel can span the full width instead of the
    // platform dialog width.
    Dialog(
        onDismissRequest = ::onClickDismissWithAnim,
        properties = DialogProperties(
            dismissOnBackPress = true, dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false,
        ),
    ) {
        (LocalView.current.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)

        // The panel takes 80% of the screen height
        val height = (LocalConfiguration.current.screenHeightDp * 0.8).toInt()

        // Only the top corners are rounded because the bottom edge sits on the screen edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colors.background,
                    RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
                .height(height.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,
        ) {
            val title = stringResource(R.string.Two_FA_Title)
            // Message and placeholder are read again on each recomposition, so switching mode
            // swaps both texts at once.
            val message = if (mode.value == Mode.AuthApp) {
                stringResource(R.string.Two_FA_Message_AuthApp)
            } else {
                stringResource(R.string.Two_FA_Message_RecoveryCode)
            }
            val placeholder = if (mode.value == Mode.AuthApp) {
                stringResource(R.string.Two_FA_Placeholder_AuthApp)
            } else {
                stringResource(R.string.Two_FA_Placeholder_RecoveryCode)
            }

            Column(
                modifier = Modifier
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // An empty title resource hides the whole title bar, including its tap-to-dismiss
                // area.
                if (title.isNotEmpty()) {
                    TitleBar(
                        text = title,
                    )
                }

                // An empty message string skips the row and its top padding, leaving only the 8 dp
                // spacer above the input.
                if (message.isNotEmpty()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp)
                            .padding(top = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            message,
                            color = UbiAppStyle.styleSheet.melroRioTextColor
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only one field is composed at a time, but both write the same codeValue, so
                    // the value survives the swap.
                    when (mode.value) {
                        Mode.AuthApp -> AuthAppInput(
                            placeholder = placeholder,
                        )

                        Mode.RecoveryCode -> RecoveryCodeInput(
                            placeholder = placeholder,
                        )

                        else -> {}
                    }
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    when (mode.value) {
                        Mode.AuthApp -> {
                            // Yes makes the row clickable and switches to recovery mode, which
                            // swaps the input, message and placeholder on the next recomposition.
                            if (allowRecoveryCode == AllowRecoveryCode.Yes) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 12.dp)
                                        .clickable {
                                            mode.value = Mode.RecoveryCode
                                        },
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Icon(
                                        painter = painterResource(id = R.drawable.shield_checkered),
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = MaterialTheme.colors.secondary,
                                    )
                                    Text(
                                        stringResource(id = R.string.Two_FA_Method_RecoveryCode),
                                        color = colorResource(id = R.color.melroRioBlueColor),
                                    )
                                }
                            } else if (allowRecoveryCode == AllowRecoveryCode.Disabled) {
                                // do not show
                            } else {
                                // Reached for any value other than Yes or Disabled; it shows the
                                // same icon with an unsupported text and has no click handler, so
                                // the user stays in app mode.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 12.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Icon(
                                        painter = painterResource(id = R.drawable.shield_checkered),
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = MaterialTheme.colors.secondary,
                                    )
                                    Text(
                                        stringResource(id = R.string.Two_FA_Method_RecoveryCode_Unsupported),
                                        color = MaterialTheme.colors.secondary
                                    )
                                }
                            }
                        }

                        // In recovery mode the link back to app mode is always shown, whatever
                        // allowRecoveryCode is.
                        Mode.RecoveryCode -> {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 12.dp)
                                    .clickable {
                                        mode.value = Mode.AuthApp
                                    },
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Icon(
                                    painter = painterResource(id = R.drawable.shield_checkered),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = MaterialTheme.colors.secondary,
                                )
                                Text(
                                    stringResource(id = R.string.Two_FA_Method_AuthApp),
                                    color = colorResource(id = R.color.melroRioBlueColor),
                                )
                            }
                        }

                        else -> {}
                    }
                }

                // Sends whichever mode is showing at the moment of the tap together with the
                // shared codeValue.
                Button(
                    onClick = { goAhead(mode.value) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .height(48.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                        contentColor = Color.White,
                    ),
                ) {
                    submitLabel()
                }
            }
        }
    }
}
