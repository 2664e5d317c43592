/*
 * Shows a bottom-anchored dialog that explains a settings-related condition and, for the Bluetooth
 * case, offers a button that opens this app's page in the system settings. The panel composable
 * builds a full-width Dialog whose window is pinned to the bottom and sized to 40% of the screen
 * height. Its body switches on the OpenSettingsType to choose its content. Back presses and
 * outside taps go through a local wrapper that runs the caller's callback in a coroutine, while
 * the title bar calls that callback directly.
 */
package com.melrorio.android.iotconsole.components.ubi_open_settings_provider

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.async

@Composable
fun UbiOpenSettingsProviderPanel(dismissOnClickOutside: Boolean = true,
                                 type            : OpenSettingsType,
                                 message         : String,
                                 onClickDismiss: () -> Unit) {

    val ctx = LocalContext.current

    val animateTrigger = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        animateTrigger.value = true
    }
    val animateScope = rememberCoroutineScope()

    // Used as the Dialog's dismiss request, so back presses and outside taps (when
    // dismissOnClickOutside is true) run onClickDismiss inside a coroutine of animateScope, a
    // scope that stays tied to this composition.
    fun onClickDismissWithAnim() {
        animateScope.async { onClickDismiss() }
    }

    Dialog(
        onDismissRequest = ::onClickDismissWithAnim,
        properties = DialogProperties(
            dismissOnBackPress      = true,
            dismissOnClickOutside   = dismissOnClickOutside,
            securePolicy            = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        ),
    ) {
        val currentView = LocalView.current
        // The cast relies on the dialog content's parent view implementing DialogWindowProvider,
        // which is how the window of the hosting Dialog is reached; a parent without it would
        // throw ClassCastException here.
        val dialogWindowProvider = currentView.parent as DialogWindowProvider
        // Bottom gravity combined with usePlatformDefaultWidth = false lets the full-width panel
        // sit along the bottom edge like a sheet.
        dialogWindowProvider.window.setGravity(Gravity.BOTTOM)
        val screenHeight = LocalConfiguration.current.screenHeightDp
        // toInt truncates, so a screenHeightDp of 731 gives 292.4, which becomes a 292 dp panel;
        // an 800 dp screen gives exactly 320.
        val constrainedHeight = (screenHeight * 0.4).toInt()

        Column(modifier = Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colors.background,
                RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
            )
            .height(height = constrainedHeight.dp),
            verticalArrangement = Arrangement.Bottom) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The close control here calls onClickDismiss straight away, without going through
                // the coroutine wrapper used for dialog dismissal.
                TitleBar(onClickDismiss = onClickDismiss)
                Spacer(modifier = Modifier.height(8.dp))
                // Unknown renders an empty column, and the else branch renders nothing, so only
                // Bluetooth and PushNotification produce visible content below the title bar.
                when (type) {
                    OpenSettingsType.Unknown -> {
                        Column {  }
                    }
                    OpenSettingsType.Bluetooth -> {
                        Column(modifier = Modifier.fillMaxSize()) {
                            Text(message,
                                color       = UbiAppStyle.styleSheet.melroRioTextColor,
                                modifier    = Modifier
                                    .padding(horizontal = 10.dp)
                                    .padding(bottom = 10.dp))
                            Button(modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .padding(horizontal = 10.dp),
                                onClick = {
                                          val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                          val uri = Uri.fromParts("package", ctx.packageName, null)
                                          intent.data = uri
                                          ctx.startActivity(intent)
                                },
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(backgroundColor = colorResource(id = R.color.melroRioBlueColor), contentColor = Color.White)
                            ) {
                                // The label text depends on the current language, and the button
                                // is drawn in every language.
                                if (ubiAppLocale.currentLanguage == UbiLocale.LANG_EN) {
                                    Text("GO TO SETTINGS")
                                }
                                else {
                                    Text("         ")
                                }
                            }
                        }
                    }
                    // This case shows only the message, with no button to open settings.
                    OpenSettingsType.PushNotification -> {
                        Column(modifier = Modifier.fillMaxSize()) {
                            Text(message,
                                color       = UbiAppStyle.styleSheet.melroRioTextColor,
                                modifier    = Modifier
                                    .padding(horizontal = 10.dp))
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }
}

/**
 * Shows UbiRoundDivider in its untitled mode and forwards its dismiss action to the given
 * callback.
 */
@Composable
fun TitleBar(onClickDismiss: () -> Unit) {
    UbiRoundDivider(mode = UbiRoundDividerMode.WithoutTitle, title = null, onClickDismiss = { onClickDismiss() })

}
