/*
 * Triggers an authentication check and, while the shared auth service reports the Pending state,
 * draws a full-screen loading overlay naming the current account-loading stage. The alpha-channel
 * flag comes from local settings, and each change of it re-runs the check; in the Production
 * environment the flag is ignored and false is always passed. The stage arrives as a string
 * resource id from the service's loading-phase flow and is turned into text only when the overlay
 * is drawn.
 */
package com.melrorio.android.iotconsole.services.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.UbiAppLocalSettings
import com.melrorio.android.iotconsole.services.utils.AppEnvironment
import com.melrorio.android.iotconsole.services.utils.env
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UbiAuthModifier {

    companion object {

        @Composable
        fun RegisterUbiAuthMonitor(authViewModel: AuthViewModel = viewModel()) {
            val context = LocalContext.current
            val coroutineScope = rememberCoroutineScope()

            val authState by UbiAuthService.shared().authState.collectAsState()
            // Holds a string resource id rather than text; 0 means no loading stage has been
            // received yet.
            var accountLoadingPhaseMessage by remember {
                mutableStateOf(0)
            }
            // Starts as an empty string until the flow emits, and an empty string is never a
            // Loading phase, so no stage is set at first.
            val collectedData by
            UbiAuthService.shared().accountLoadingPhase.values.collectAsState("")
            val settings = UbiAppLocalSettings.getInstance(context)
            // Starts false, so the first check runs with false before settings have emitted; if
            // settings then emit true, the keyed effect below runs the check again.
            var isAlphaChannel by remember {
                mutableStateOf(false)
            }

            // The check is launched in the remembered composition scope rather than the effect's
            // own scope, so a run started for an earlier flag value is not cancelled when the flag
            // changes.
            LaunchedEffect(isAlphaChannel) {
                coroutineScope.launch(Dispatchers.IO) {
                    try {
                        if (env(context) == AppEnvironment.Production) {
                            authViewModel.checkAuthState(context, false)
                        } else {
                            authViewModel.checkAuthState(context, isAlphaChannel)
                        }
                    } catch (e: Exception) {
                        // Any failure during the check is shown through the app-wide dialog
                        // dispatcher instead of propagating.
                        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
                    }
                }
            }

            // Keyed on Unit, so collection starts once per composition; every emitted value
            // updates isAlphaChannel and may re-key the check effect above.
            LaunchedEffect(Unit) {
                coroutineScope.launch(Dispatchers.IO) {
                    settings.isAlphaChannel.collect {
                        isAlphaChannel = it
                    }
                }
            }

            LaunchedEffect(collectedData) {
                val data = collectedData
                // Only Loading phases update the message; any other phase leaves the last stage
                // label in place.
                if (data is UbiAuthService.AccountLoadingPhase.Loading) {
                    accountLoadingPhaseMessage = data.stage.label
                }
            }

            // Any state other than Pending draws nothing here.
            if (authState == UbiAuthService.AuthState.Pending) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colors.background),
                    contentAlignment = Alignment.Center,
                ) {
                    // FillBounds stretches the background to the full box without keeping its
                    // aspect ratio.
                    Image(
                        modifier = Modifier.fillMaxSize(),
                        painter = painterResource(id = R.drawable.login_background_portrait),
                        contentDescription = null,
                        contentScale = ContentScale.FillBounds,
                    )
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Image(
                                modifier = Modifier.width(120.dp),
                                painter = painterResource(id = R.drawable.logo_portrait),
                                contentDescription = null,
                                contentScale = ContentScale.Fit,
                            )
                        }

                        // No phase message yet (resource id 0) falls back to an empty string
                        val phaseStr = try {
                            context.getString(accountLoadingPhaseMessage)
                        } catch (e: Exception) {
                            ""
                        }
                        // The resolved stage fills the format argument of the CheckingAuthInfo
                        // string, so before any stage arrives it is formatted with an empty
                        // string.
                        Text(
                            modifier = Modifier.padding(horizontal = 8.dp),
                            text = stringResource(R.string.CheckingAuthInfo, phaseStr),
                            fontSize = 16.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }

    }

}
