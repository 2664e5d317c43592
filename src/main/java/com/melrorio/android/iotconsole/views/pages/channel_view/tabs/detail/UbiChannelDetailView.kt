/*
 * Renders the detail tab for one channel inside a scaffold with pull-to-refresh, and holds the
 * suspend click handlers that the tab's rows call. Six private top-level provider flows are
 * collected as Compose State and passed, with a remembered parent-gateway state, to
 * UbiChannelDetailContent. For gateway sub-channels, a keyed effect fetches all gateways on the IO
 * dispatcher, keeps those whose hub entries list the channel, and publishes the result as
 * ViewData, which the list-valued BuildRow shows as N/A, names, an error or a loading text. The
 * handlers share one pattern: open a provider and await it, turn any non-Submit result or empty
 * input into UbiError.UserCancelled, do the work, and for rename, clear and avatar send
 * ChannelsChanged and show a snack. Cancellation is swallowed, while other exceptions go to the
 * app's error dialog. lastGatewayID is process-wide state that onClickParentGateways reads and
 * writes to choose between navigating back and opening a gateway.
 */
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
import com.melrorio.android.iotconsole.entities.channel.v2.allGateways
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_async_image.UbiChannelAvatarView
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.launch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.ui.res.painterResource
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.entities.channel.v2.computedLabel
import com.melrorio.android.iotconsole.entities.channel.v2.saveName
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.delay
import com.melrorio.android.iotconsole.entities.channel.v2.clearData
import com.melrorio.android.iotconsole.extensions.endOfDay
import com.melrorio.android.iotconsole.extensions.startOfDay
import java.util.Date
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.entities.channel.v2.saveAvatar

/**
 * Private top-level flows are created once per process, so every UbiChannelDetailView instance and
 * every recomposition reads the same provider state objects; the asStateFlow views below expose
 * them read-only.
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
 * Channel ID of the gateway most recently opened, from a home list or from the parent gateways
 * action; opening the same single gateway again navigates back instead. Top-level state, shared by
 * all callers and kept across compositions; the My Channels list clears it.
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
    // Only the read-only views are collected here, as State holders that the content reads, so
    // each emission to a provider flow recomposes the content.
    val systemConfirmationsState = ubiSystemConfirmationsProviderState.collectAsState()
    val mapPickerState = ubiMapPickerProviderState.collectAsState()
    val periodState = ubiPeriodProviderState.collectAsState()
    val otcState = ubiOTCProviderState.collectAsState()
    val promptState = ubiPromptProviderState.collectAsState()
    val imageOrPhotoPickerState = ubiImageOrPhotoPickerState.collectAsState()

    // Initializing Scaffold state and a coroutine scope
    val scaffoldState = rememberScaffoldState()
    // The scope is tied to this composition, so coroutines the content launches from it are
    // cancelled when the view leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Initializing state for holding parent gateways
    val parentGateways = remember { mutableStateOf<ViewData<List<UbiChannel>>>(ViewData.Pending) }

    // Effect to clear the menu items list on composition
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the view enters composition and not on recomposition
        // or channel change; it empties the shared menuItems state.
        menuItems.value = listOf()
    }

    // Effect to load parent gateways when the channel is a gateway sub-channel
    LaunchedEffect(channel.channelId) {
        // Loading gateway channels
        if (channel.qrcode.productId(context).isGatewaySubChannel()) {
            // Other channels never load, so parentGateways stays Pending for them; when channelId
            // changes, the effect restarts, and because the remembered state is not reset here,
            // the previous value stays visible until the new load publishes.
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
            onRefresh = onReloadChannel,
        ) {

            // UbiChannelDetailContent returns a function that the trailing () invokes right away;
            // the providers are passed as State holders, so the content reads .value itself and
            // recomposes on each emission.
            UbiChannelDetailContent(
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
            )()

        }

    }

}

/**
 * Plain read of the holder's current value; a read during composition subscribes the caller to
 * later writes, such as the one loadParentGateways makes.
 */
fun getParentGatewaysState(
  state: MutableState<ViewData<List<UbiChannel>>>
): ViewData<List<UbiChannel>> {
  return state.value
}

private fun setParentGatewaysState(
  state: MutableState<ViewData<List<UbiChannel>>>,
  data: ViewData<List<UbiChannel>>
): Unit {
  // A Compose snapshot write, so every composable that read this state recomposes with the new
  // ViewData.
  state.value = data
}

// Publishes the gateways that list the channel (or the given parent) among their hub entries.
private suspend fun loadParentGateways(
  channel: UbiChannel,
  context: Context,
  state: MutableState<ViewData<List<UbiChannel>>>,
  parent: UbiChannel? = null
) {
  // try is used as an expression: either branch yields the ViewData written at the end, so each
  // call makes exactly one write, whether the fetch succeeds or throws.
  val newState = try {
    // Fetching every gateway runs on the IO dispatcher; the filtering and the state write resume
    // on the caller's dispatcher.
    val result = withContext(Dispatchers.IO) { UbiChannel.allGateways(context) }
    // When parent is given, it replaces the channel as the ID to look for; the effect above calls
    // this with the default null, so the channel's own ID is matched.
    val channelId = (parent ?: channel).channelId
    // Keeps a gateway when at least one hub entry has that ID; e.g. for ID abc, gateway G1 with
    // entries [abc, def] is kept and G2 with [xyz] is dropped, giving Ready([G1]); no match gives
    // Ready of an empty list, shown by BuildRow as N/A.
    val gateways = result.filter { gateway ->
      gateway.hubEntries.any { it.channelId == channelId }
    }
    ViewData.Ready(gateways)
  } catch (e: Exception) {
    // Any exception becomes an Error carrying its localized message, or an empty string when that
    // message is null.
    ViewData.Error(e.localizedMessage.orEmpty())
  }
  setParentGatewaysState(state, newState)
}

// Avatar card: the channel avatar, with a button for channels that are not shared with
// the user, next to the channel ID, product ID and firmware labels.
@Composable
fun BuildAvatarBoxView(channel: UbiChannel, state: UbiImageOrPhotoPickerState) {
    val context: Context = LocalContext.current
    // This scope lets the button's click lambda, which is not a suspend function, start the avatar
    // flow as a coroutine bound to this composable.
    val coroutineScope = rememberCoroutineScope()

    Box(
        Modifier
            .padding(20.dp)
            .background(
                color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                shape = RoundedCornerShape(8.dp)
            )
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .align(Alignment.Center)
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // This column and the label column both have weight 0.5, so the row splits evenly:
                // avatar and button on the left half, right-aligned labels on the right half.
                Column(
                    Modifier.weight(0.5f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    UbiChannelAvatarView(
                        Modifier.size(72.dp),
                        channel
                    )
                    // The change button is drawn only when sharedAccessMark is false; channels
                    // with the mark show the avatar alone.
                    if (!channel.sharedAccessMark) {
                        Button(
                            onClick = {
                                coroutineScope.launch{
                                    // ChangeAvatarClick returns a function that the trailing ()
                                    // calls inside the launched coroutine.
                                    ChangeAvatarClick(
                                        context = context,
                                        channel = channel,
                                        state = state
                                    )()
                                }
                            },
                            elevation = ButtonDefaults.elevation(
                                defaultElevation = 0.dp,
                            ),
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = Color.Transparent,
                                contentColor = colorResource(id = R.color.melroRioBlueColor)
                            ),
                        ) {
                            Text(
                                stringResource(id = R.string.MelroRio_Connect),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = TextStyle(fontSize = 14.sp),
                            )
                        }
                    }
                }
                Column(
                    modifier = Modifier
                        .weight(0.5f),
                    horizontalAlignment = Alignment.End
                ) {
                    Column(
                        Modifier.padding(bottom = 8.dp),
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(0.dp)
                    ) {
                        Text(
                            stringResource(id = R.string.Channel_ID),
                            color = MaterialTheme.colors.secondary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle(fontSize = 14.sp),
                        )
                        // Each value is limited to one line and ellipsized, so a long ID cannot
                        // push the other labels out of the half-width column.
                        Text(
                            channel.channelId,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle(fontSize = 14.sp),
                        )
                    }
                    Column(
                        Modifier.padding(bottom = 8.dp),
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(0.dp)
                    ) {
                        Text(
                            stringResource(id = R.string.Channel_ProductID),
                            color = MaterialTheme.colors.secondary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle(fontSize = 14.sp),
                        )
                        // A null product ID, like a null firmware below, shows the literal N/A
                        // instead of an empty line.
                        Text(
                            channel.productId ?: "N/A",
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle(fontSize = 14.sp),
                        )
                    }
                    Column(
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(0.dp)
                    ) {
                        Text(
                            stringResource(id = R.string.Channel_Firmware),
                            color = MaterialTheme.colors.secondary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle(fontSize = 14.sp),
                        )
                        Text(
                            channel.firmware ?: "N/A",
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle(fontSize = 14.sp),
                        )
                    }
                }
            }
        }
    }
}

// The BuildRow composable draws one labelled row with an optional
// help button, a value that depends on the channel data state, an optional
// action chevron and an optional bottom divider.

@Composable fun BuildRow(
    title: String,
    field: Color = MaterialTheme.colors.secondary,
    value: ViewData<List<UbiChannel>>,
    valueColor: Color = UbiAppStyle.styleSheet.melroRioTextColor,
    description: String = "",
    hasDivider: Boolean = true,
    hasAccessMark: Boolean = true,
    click: (() -> Unit)? = null
){

    // The context is needed only to read the Loading string in the Pending case.
    val context = LocalContext.current

    // Clicks are disabled entirely when hasAccessMark is false; with access but a null click, the
    // row stays clickable and its tap does nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                enabled = hasAccessMark,
                onClick = {
                    if(hasAccessMark) click?.invoke()
                }
            )
            .padding(12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ){
        Text(
            title,
            color = field,
            fontSize = 14.sp
        )

        // The help button appears only for a non-empty description; the default empty string hides
        // it.
        if(description != ""){
            UbiHelpButton(title = title, content = HelpButtonContent.Text(description))
        }

        // The spacer (weight 0.1) and the value box (weight 1) split the width left after the
        // title and help button 1:10, so the value gets about 91 percent of it.
        Spacer(Modifier.weight(0.1f))

        // BoxWithConstraints exposes maxWidth, which each text below uses as its cap, so a long
        // value ellipsizes inside the box instead of widening past it.
        BoxWithConstraints(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterEnd
        ){
            // Ready and Error values use 14sp, while the Pending text uses 16sp; the else branch
            // draws nothing for any other ViewData subtype.
            when(value){
                is ViewData.Ready -> if(value.data.isEmpty()){
                    Text(
                        "N/A",
                        modifier = Modifier.widthIn(max = maxWidth),
                        color = valueColor,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                } else {
                    // Gateway names are joined with a comma and space; e.g. gateways named Hub A
                    // and Hub B give "Hub A, Hub B", ellipsized when it exceeds one line.
                    val gatewaysValue = value.data.joinToString(", ") { it.name }

                    Text(
                        text = gatewaysValue,
                        modifier = Modifier.widthIn(max = maxWidth),
                        color = valueColor,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }

                is ViewData.Error -> Text(
                    text = value.error,
                    modifier = Modifier.widthIn(max = maxWidth),
                    color = valueColor,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                is ViewData.Pending -> Text(
                    context.getString(R.string.Loading),
                    modifier = Modifier.widthIn(max = maxWidth),
                    color = valueColor,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                else -> {}
            }
        }

        // The chevron marks an actionable row: it needs both a click handler and hasAccessMark,
        // matching the conditions under which a tap acts.
        if(click != null && hasAccessMark){
            Icon(
                painter = painterResource(id = R.drawable.chevron_forward),
                contentDescription = null,
                modifier = Modifier
                    .size(14.dp),
                tint = MaterialTheme.colors.secondary
            )
        }
    }

    // The divider is emitted after the Row, so it sits below it in the caller's layout; the last
    // row of a group passes hasDivider false to omit it.
    if(hasDivider){
        Divider()
    }
}

// BuildRow is a composable that draws one labelled row with an
// optional value, help button, chevron and bottom divider.
@Composable fun BuildRow(
    title: String,
    field: Color = MaterialTheme.colors.secondary,
    value: String = "",
    valueColor: Color = UbiAppStyle.styleSheet.melroRioTextColor,
    description: String = "",
    hasDivider: Boolean = true,
    hasAccessMark: Boolean = true,
    click: (() -> Unit)? = null,
) {
    // Same layout as the list-valued overload, but the value is a plain string drawn as-is, and
    // title and value use 16sp; the default empty value draws an empty text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = hasAccessMark) {
                // The repeated access check and the safe call mean a null click does nothing, even
                // though the row stays clickable.
                if (hasAccessMark) {
                    click?.invoke()
                }
            }
            .padding(12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = field,
            fontSize = 16.sp
        )
        if (description != "") {
            UbiHelpButton(
                title = title,
                content = HelpButtonContent.Text(description),
            )
        }
        Spacer(Modifier.weight(0.1f))
        BoxWithConstraints(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Text(
                text = value,
                modifier = Modifier.widthIn(
                    max = this.maxWidth
                ),
                color = valueColor,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // As in the other overload, the chevron needs both a handler and access.
        if (click != null && hasAccessMark) {
            Icon(
                painter = painterResource(id = R.drawable.chevron_forward),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colors.secondary,
            )
        }
    }
    if (hasDivider) {
        Divider()
    }
}

/**
 * Handles a tap on the parent gateways row: one gateway is navigated to or back from directly, and
 * several open a picker; child is forwarded as the selectedGatewayID argument of
 * onNavigateGateway.
 */
suspend fun onClickParentGateways(
    context: Context,
    list: List<UbiChannel>,
    child: String,
    onNavigateBack: () -> Unit,
    onNavigateGateway: (UbiChannel, String) -> Unit,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState
) {
    // The single-gateway branch returns early and never opens the picker.
    if (list.count() == 1) {
        val parent = list[0]

        // A match with lastGatewayID navigates back instead of opening the same gateway again;
        // e.g. lastGatewayID G1 with list [G1] navigates back, while lastGatewayID null navigates
        // to G1 and stores G1.
        if (parent.channelId == lastGatewayID.value) {
            lastGatewayID.value = parent.channelId
            onNavigateBack()
        } else {
            lastGatewayID.value = parent.channelId
            onNavigateGateway(parent, child)
        }

        return
    }

    // Each option shows the gateway's computedLabel and keeps the channel itself in raw, so the
    // chosen gateway can be recovered from the result.
    fun ubiOptionForGateways(channel: UbiChannel) =
        UbiSystemConfirmationsProviderState.Option(
            label = channel.computedLabel,
            raw = channel,
        )

    try {
        // An empty list also reaches this point, because its count is not 1, and produces a picker
        // with no options.
        var options = list.map(::ubiOptionForGateways)

        // let the user pick a gateway
        val result = systemConfirmationsProviderState.open(
            R.string.Channel_ParentGateway_View,
            options
        )
        // open suspends until the picker closes; any result other than Submit becomes
        // UserCancelled, which the catch swallows.
        if (result !is UbiSystemConfirmationsProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }

        // raw is matched by type, so a Submit whose raw is not a UbiChannel does nothing; unlike
        // the single-gateway branch, this path leaves lastGatewayID unchanged.
        when (val value = result.option.raw) {
            is UbiChannel -> {
                onNavigateGateway(value, child)
            }
        }
    } catch (error: Exception) {
        // A cancelled pick ends silently; every other exception is shown through the app's error
        // dialog.
        if (error is UbiError.UserCancelled) {

        } else {
            UbiApp.singleton.dialogEventDispatcher.showError(context, error)
        }
    }
}

/**
 * Renames the channel through a text prompt prefilled with its current name, then saves it,
 * notifies listeners and confirms with a snack.
 */
suspend fun onClickChannelName(
    context: Context,
    channel: UbiChannel,
    promptProviderState: UbiPromptProviderState
) {
    // The finally block hides the loading dialog on every exit, including cancel paths that never
    // showed it.
    try {
        // ask for the new name
        val result = promptProviderState.open(
            PromptType.Text,
            null,
            context.getString(R.string.Channel_Name_Operation_Update),
            channel.name,
            context.getString(R.string.Input_Placeholder),
            context.getString(R.string.Submit)
        )
        // A dismissed prompt is treated as a cancel, so nothing is saved and no error appears.
        if (result !is UbiPromptProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }

        val value = result.result
        // An empty submission is also a cancel, so a channel can never be renamed to an empty
        // string here; whitespace-only input is not caught by this check.
        if (value == "") {
            throw UbiError.UserCancelled
        }

        // show loading
        UbiApp.singleton.dialogEventDispatcher.showLoading()

        // short delay before saving
        delay(500)

        // If saveName throws, the event and the snack are skipped and the catch shows the error.
        channel.saveName(context, value)

        // ChannelsChanged is sent only after a successful save, so event-system listeners reload
        // with the new name.
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)

        // show success message
        UbiApp.singleton.dialogEventDispatcher.showSnack(
            context.getString(R.string.Channel_Name_Operation_Update_Success),
        )
    } catch (error: Exception) {
        // Cancellation stays silent; other exceptions open the error dialog before finally hides
        // the loader.
        if (error is UbiError.UserCancelled) {

        } else {
            UbiApp.singleton.dialogEventDispatcher.showError(context, error)
        }
    } finally {
        // hide loading
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

// Click handler that clears a channel's data.
// It walks the user through the method choice, an optional period picker,
// an email confirmation prompt, then performs the clear and reports the outcome.
suspend fun onClickClearData(
	context: Context,
	channel: UbiChannel,
	systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
	periodProviderState: UbiPeriodProviderState,
	otcProviderState: UbiOTCProviderState
) {
	try {
		// The label is computed once and reused in the code prompt's message and the success
		// snack.
		val computedLabel = channel.computedLabel

		val optionAll = UbiSystemConfirmationsProviderState.Option(
			label = context.getString(R.string.Channel_Operation_ClearData_Method_All)
		)
		val optionPeriod = UbiSystemConfirmationsProviderState.Option(
			label = context.getString(R.string.Channel_Operation_ClearData_Method_Period)
		)

		// The two options are plain labels without raw data; the choice is identified by the
		// Option instance returned.
		val resultPickMethod = systemConfirmationsProviderState.open(R.string.Channel_Operation_ClearData_Method, listOf(
			optionAll,
			optionPeriod
		))

		if (resultPickMethod !is UbiSystemConfirmationsProviderState.Result.Submit)
			throw UbiError.UserCancelled

		var beginDate: Date? = null
		var endDate: Date? = null

		// Compared with the Option built above; choosing All skips the period picker and passes
		// both dates to clearData as null.
		if (resultPickMethod.option == optionPeriod) {
			val period = periodProviderState.open(
				title = context.getString(R.string.Channel_Operation_ClearData_Method_Period),
				onSubmitText = R.string.Next
			)

			if (period !is UbiPeriodProviderState.Result.Submit)
				throw UbiError.UserCancelled

			// Dates widen to whole days, begin to its start of day and end to its end of day, so
			// picking the same day for both covers that entire day; a null side stays null.
			beginDate = period.result.begin?.startOfDay
			endDate = period.result.end?.endOfDay
		}

		// Opens the one-time code prompt with the channel label in its message; the submitted text
		// is the code that clearData sends.
		val resultEmail = otcProviderState.open(
			title = context.getString(R.string.Channel_Operation_ClearData),
			message = context.getString(R.string.Channel_Operation_ClearData_Prompt_Email, computedLabel),
			placeholder = ""
		)

		if (resultEmail !is UbiOTCProviderState.Result.Submit)
			throw UbiError.UserCancelled

		val code = resultEmail.result

		// An empty code counts as a cancel, so clearData is never called without one.
		if (code.isEmpty())
			throw UbiError.UserCancelled

		// No loading dialog is shown in this handler; clearData runs on the caller's dispatcher,
		// and a throw skips the event and snack.
		channel.clearData(
			context = context,
			code = code,
			begin = beginDate,
			end = endDate
		)

		UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)

		UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Channel_Operation_ClearData_Success, computedLabel))
	} catch (error: Exception) {
		// Cancellation at any step returns without a message; every other exception reaches the
		// error dialog.
		if (error is UbiError.UserCancelled)
			return

		UbiApp.singleton.dialogEventDispatcher.showError(context, error)
	}
}

// This file shows part of the channel detail view's top-level code: the flow that changes a channel's avatar,
// plus small helpers that read provider states and write channel data into a mutable state.

private fun State<UbiSystemConfirmationsProviderState>.systemConfirmationsStateOf() = this.value
/**
 * Each of these extensions returns the State's current value; called during composition, the read
 * subscribes the caller to later changes.
 */
private fun State<UbiMapPickerProviderState>.mapPickerStateOf() = this.value
private fun State<UbiPeriodProviderState>.periodStateOf() = this.value
private fun State<UbiOTCProviderState>.otcStateOf() = this.value
private fun State<UbiPromptProviderState>.promptStateOf() = this.value
private fun State<UbiImageOrPhotoPickerState>.imageOrPhotoPickerStateOf() = this.value
/**
 * Writes a new ViewData into the holder as a snapshot write, the same effect as
 * setParentGatewaysState.
 */
private fun MutableState<ViewData<List<UbiChannel>>>.setChannelsData(
	data: ViewData<List<UbiChannel>>
) {
	value = data
}

/**
 * Changes the channel avatar: picks an image or photo, saves it, notifies listeners and confirms
 * with a snack, with the loader covering the save.
 */
suspend fun onClickChangeAvatar(
	context: Context,
	channel: UbiChannel,
	imageOrPhotoPickerState : UbiImageOrPhotoPickerState
) {
	try {
		// open suspends until the picker closes and returns Submit with a bitmap, Error with a
		// UbiError, or some other result.
		when (val result = imageOrPhotoPickerState.open()) {
			is UbiImageOrPhotoPickerState.Result.Submit -> {
				val bitmap = result.bitmap
				// Fixed waits total 2500 ms on top of the save: 500 ms before it, 1500 ms after
				// it, and 500 ms after the event before the snack.
				UbiApp.singleton.dialogEventDispatcher.showLoading()
				delay(500)
				// The save runs on the IO dispatcher, and the waits and UI calls resume on the
				// caller's dispatcher.
				withContext(Dispatchers.IO) {
					channel.saveAvatar(context = context, image = bitmap)
				}
				delay(1500)

				UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)

				delay(500)

				UbiApp.singleton.dialogEventDispatcher.showSnack(
					context.getString(R.string.Channel_Avatar_Operation_Update_Success)
				)
			}

			is UbiImageOrPhotoPickerState.Result.Error -> {
				// The picker's own error is rethrown so it reaches the catch and the error dialog,
				// like a failed save.
				throw result.ubiError
			}

			else -> {
				// Any other result, such as a dismissed picker, becomes UserCancelled and is
				// swallowed below.
				throw UbiError.UserCancelled
			}
		}
	} catch (e : Exception) {
		// Only non-cancel exceptions are shown; a cancel ends with no dialog.
		if (e !is UbiError.UserCancelled) {
			UbiApp.singleton.dialogEventDispatcher.showError(context = context, error = e)
		}
	} finally {
		// hideLoading runs on every exit, so the loader never stays up after a failed save,
		// including picker outcomes that never showed it.
		UbiApp.singleton.dialogEventDispatcher.hideLoading()
	}
}
