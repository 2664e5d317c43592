package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker.UbiImageOrPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_map_picker_provider.UbiMapPickerProviderState
import com.melrorio.android.iotconsole.components.ubi_otc_provider.UbiOTCProviderState
import com.melrorio.android.iotconsole.components.ubi_period_provider.UbiPeriodProviderState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode
import com.melrorio.android.iotconsole.extensions.ViewData
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.channel_view.Page
import com.melrorio.android.iotconsole.views.pages.channel_view.menuItems
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * These flows live at file level, so every instance of this view shares one set of provider
 * states, and the states outlive the screen. They are not reset when the view leaves composition.
 */
private val ubiSystemConfirmationsProviderStateFlow = MutableStateFlow(UbiSystemConfirmationsProviderState())
private val ubiSystemConfirmationsProviderState = ubiSystemConfirmationsProviderStateFlow.asStateFlow()
private val ubiMapPickerProviderStateFlow = MutableStateFlow(UbiMapPickerProviderState())
private val ubiMapPickerProviderState = ubiMapPickerProviderStateFlow.asStateFlow()
private val ubiPeriodProviderStateFlow = MutableStateFlow(UbiPeriodProviderState())
private val ubiPeriodProviderState = ubiPeriodProviderStateFlow.asStateFlow()
private val ubiOTCProviderStateFlow = MutableStateFlow(UbiOTCProviderState())
private val ubiOTCProviderState = ubiOTCProviderStateFlow.asStateFlow()
private val ubiPromptProviderStateFlow = MutableStateFlow(UbiPromptProviderState())
private val ubiPromptProviderState = ubiPromptProviderStateFlow.asStateFlow()
private val ubiImageOrPhotoPickerStateFlow = MutableStateFlow(UbiImageOrPhotoPickerState())
private val ubiImageOrPhotoPickerState = ubiImageOrPhotoPickerStateFlow.asStateFlow()

/**
 * Top-level state, so the value is shared by all callers and kept across compositions. Nothing in
 * this view clears it.
 */
val lastGatewayID: MutableState<String?> = mutableStateOf(null)

// This composable function contains the main logic and UI of the detail view
@Composable
fun UbiChannelDetailView(
    modifier: Modifier = Modifier,
    channel: UbiChannel,
    onReloadChannel: suspend (Context) -> Unit,
    onNavigateBack: () -> Unit,
    onNavigateGateway: (channel: UbiChannel, selectedGatewayID: String) -> Unit,
    ubiNavigateChannelPage: (Page) -> Unit,
) {
    // Accessing the current local context
    val context = LocalContext.current
    // Only the read-only views are collected here, so each emission to a provider flow recomposes
    // this view.
    val systemConfirmationsState by ubiSystemConfirmationsProviderState.collectAsState()
    val mapPickerState by ubiMapPickerProviderState.collectAsState()
    val periodState by ubiPeriodProviderState.collectAsState()
    val otcState by ubiOTCProviderState.collectAsState()
    val promptState by ubiPromptProviderState.collectAsState()
    val imageOrPhotoPickerState by ubiImageOrPhotoPickerState.collectAsState()

    // Initializing Scaffold state and a coroutine scope
    val scaffoldState = rememberScaffoldState()
    // This scope is tied to the composition. Work launched from it is cancelled when the view
    // leaves.
    val coroutineScope = rememberCoroutineScope()

    // Initializing state for holding parent gateways
    val parentGateways = remember { mutableStateOf<ViewData<List<UbiChannel>>>(ViewData.Pending) }

    // Effect to clear the menu items list on composition
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time the view enters composition and empties the
        // shared menu list. Recomposition does not run it again.
        menuItems.value = listOf()
    }

    // Effect to load parent gateways when the channel is a gateway sub-channel
    LaunchedEffect(channel.channelId) {
        // Loading gateway channels
        if (channel.qrcode.productId(context).isGatewaySubChannel()) {
            // Keyed on channelId, so switching to another channel reloads the gateways. For
            // channels that are not gateway sub-channels, parentGateways stays Pending.
            loadParentGateways(channel, context, parentGateways)
        }
    }

    // Scaffold is used to structure the material design layout
    Scaffold(
        scaffoldState = scaffoldState,
    ) { innerPaddings ->

        // Custom helper to build a box that supports pull-to-refresh
        PageHelper.BuildPullRefreshBox(
            modifier = modifier
                .fillMaxSize()
                .padding(innerPaddings),
            parentScopedRefreshRequest = onReloadChannel,
        ) {

            // parentGateways is passed as the MutableState itself rather than its value, so
            // content reads updates from the loader above.
            PullRefreshContent(
                channel,
                imageOrPhotoPickerState,
                context,
                coroutineScope,
                promptState,
                parentGateways,
                onNavigateBack,
                onNavigateGateway,
                systemConfirmationsState,
                ubiNavigateChannelPage,
                mapPickerState,
                periodState,
                otcState
            )

        }

    }

}
