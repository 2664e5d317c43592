/*
 * Shows a page of web content inside a scaffold with a navigation bar, choosing a loading
 * placeholder, an empty view or the web view according to a URL string read from the arguments
 * bundle. The page composable reads the title, subtitle and can-go-back flag from a UbiH5State
 * that it also passes to the web view, so the bar follows that shared state. The toolbar
 * composable adds a button, shown only while the alpha-channel setting is on. The button opens an
 * options sheet through a provider state shared with the page, then copies the URL or opens it in
 * an external browser. The page places the provider composable in its content so those sheets have
 * somewhere to appear.
 */
package com.melrorio.android.iotconsole.views.pages.h5_view

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberScaffoldState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import androidx.core.content.ContextCompat

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.UbiAppLocalSettings
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBarV2
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProvider
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewV3
import com.melrorio.android.iotconsole.components.ubi_web_view.ubi_h5_engine.UbiH5State
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A null bundle or a missing key yields empty strings, and an empty URL string selects the loading
 * placeholder.
 */
@Composable
fun UbiH5PageViewNew(
    arguments: Bundle?,
    onNavigate: (urlString: String) -> Unit,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val scaffoldState = rememberScaffoldState()
    // Remembered so the bar and the web view keep working on the same UbiH5State instance across
    // recompositions.
    val h5State = remember { UbiH5State() }
    val title by h5State.title.collectAsState()
    val subtitle by h5State.subtitle.collectAsState()
    val canGoBack by h5State.canGoBack.collectAsState()
    val id = arguments?.getString("id") ?: ""
    // The URL comes from the "type" key, while "id" only serves as the fallback title.
    val urlString = arguments?.getString("type") ?: ""
    // Seeded from the arguments only on first composition, because remember has no key. The whole
    // MutableState goes to the web view, and any change to it recomposes the branch selection
    // below.
    val internalUrlString = remember { mutableStateOf(urlString) }
    // Example: with title null or "" and id "abc", the bar shows "abc".
    val displayTitle = title?.takeIf { it.isNotEmpty() } ?: id
    // An empty subtitle becomes null rather than an empty string.
    val displaySubtitle = subtitle?.takeIf { it.isNotEmpty() }
    val appLocalSettings = UbiAppLocalSettings.getInstance(context)
    var isAlphaChannel by remember { mutableStateOf(false) }
    val systemConfirmationsProviderState = remember { UbiSystemConfirmationsProviderState() }

    // Mirror the alpha-channel setting into local state
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs this once per entry into composition. The collection runs in
        // the remembered composition scope, so it lasts until that scope is cancelled when the
        // page leaves composition.
        coroutineScope.launch(Dispatchers.IO) {
            appLocalSettings.isAlphaChannel.collect {
                isAlphaChannel = it
            }
        }
    }

    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            val onLeadingTap: (() -> Unit)? = if (canGoBack) {
                { h5State.goBack() }
            } else {
                // Without a back callback, the bar gets nothing to call for in-page back
                // navigation; the close button still leaves the page.
                null
            }
            UbiNavigationBarV2(
                title = displayTitle,
                subtitle = displaySubtitle,
                toolbar = {
                    Toolbar(
                        context = context,
                        scope = coroutineScope,
                        urlString = internalUrlString.value,
                        isAlphaChannel = isAlphaChannel,
                        systemConfirmationsProviderState = systemConfirmationsProviderState,
                    )
                },
                onNavigateBack = { onNavigateBack() },
                backButtonCallback = onLeadingTap,
                backButtonIcon = R.drawable.arrow_uturn_backward_circle,
                backButtonIconSize = 20.dp,
                closeButtonCallback = { onNavigateBack() },
                closeButtonIcon = R.drawable.dot_circle,
                closeButtonIconSize = 20.dp,
            )
        },
    ) { it ->
        Column(
            modifier = Modifier
                .padding(it)
                .background(UbiAppStyle.styleSheet.melroRioBackgroundColor),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // "" shows the loading placeholder, the literal "404" shows the empty-data view, and
            // any other value loads the web view.
            when (internalUrlString.value) {
                "" -> {
                    UbiLoadingPlaceHolderView()
                }
                "404" -> {
                    UbiEmptyDataView()
                }
                else -> {
                    UbiWebViewV3(
                        initString = internalUrlString,
                        h5State = h5State,
                        onNavigate = onNavigate,
                        onNavigateBack = { onNavigateBack() },
                    )
                }
            }
        }

        // Sits inside the scaffold content after the column, so the confirmation sheets opened
        // from the toolbar render on this page.
        UbiSystemConfirmationsProvider(providerState = systemConfirmationsProviderState)
    }
}

@Composable
fun Toolbar(
    context: Context,
    scope: CoroutineScope,
    urlString: String,
    isAlphaChannel: Boolean,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState
) {
    // When the flag is false the toolbar renders nothing.
    if (isAlphaChannel) {
        IconButton(
            onClick = {
                scope.launch(Dispatchers.IO) {
                    try {
                        // The raw values 2 and 3 are the keys the branches below test; the labels
                        // are what the user sees.
                        val options =
                            arrayOf(
                                UbiSystemConfirmationsProviderState.Option(
                                    raw = 2,
                                    label = "Copy Link"
                                ),
                                UbiSystemConfirmationsProviderState.Option(
                                    raw = 3,
                                    label = "Open in Browser"
                                ),
                            )
                        // Waits here until the user picks an option or dismisses the sheet.
                        val result =
                            systemConfirmationsProviderState.open(
                                title = "Alpha channel",
                                options =
                                    listOf(*options)
                            )
                        // Every outcome other than a submitted option becomes UserCancelled, which
                        // the catch below swallows without showing anything.
                        if (result !is UbiSystemConfirmationsProviderState.Result.Submit) {
                            throw UbiError.UserCancelled
                        }
                        // The check above smart-casts result to Submit, so the chosen option is
                        // reachable here.
                        val rawValue = result.option.raw
                        if (rawValue == 2) {
                            val clipboard =
                                ContextCompat.getSystemService(
                                    context,
                                    ClipboardManager::class.java,
                                )
                            val clip: ClipData =
                                ClipData.newPlainText(
                                    "label",
                                    urlString,
                                )
                            // If the clipboard service is unavailable, nothing is copied, but the
                            // snack with the URL is still shown.
                            clipboard?.setPrimaryClip(clip)
                            UbiApp.singleton.dialogEventDispatcher.showSnack(urlString)
                        }
                        if (rawValue == 3) {
                            // The URL string is parsed as it stands. If no activity can handle the
                            // intent, startActivity throws and the error goes to the dialog
                            // dispatcher below.
                            val uri = Uri.parse(urlString)
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                uri
                            )
                            context.startActivity(intent)
                        }
                    } catch (error: Exception) {
                        // A cancelled sheet ends the coroutine quietly.
                        if (error is UbiError.UserCancelled) {
                            return@launch
                        }
                        // Any other failure, such as a failed activity launch, is reported to the
                        // user as an error.
                        UbiApp.singleton.dialogEventDispatcher.showError(context, error)
                    }
                }
            },
        ) {
            Icon(
                painter = painterResource(id = R.drawable.dot_circle),
                modifier =
                    Modifier
                        .size(16.dp),
                contentDescription = "symbol",
                tint = Color.Black,
            )
        }

    }
}
