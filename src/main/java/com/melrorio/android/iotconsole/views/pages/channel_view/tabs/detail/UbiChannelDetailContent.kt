/*
 * Renders a channel's detail tab as one vertically scrolling column: an avatar box, then up to
 * three rounded cards of labelled rows, some of which carry click handlers. Each handler is built
 * here from the constructor's scope, context, callbacks and provider state holders. The same state
 * holders are also passed, by value, to the provider composables at the bottom of the column, so
 * row handlers and providers share them. The class keeps no state of its own. Every value is read
 * from the channel or a state holder during composition.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker.UbiImageOrPhotoPickerModifier
import com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker.UbiImageOrPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_map_picker_provider.UbiMapPickerProviderModifier
import com.melrorio.android.iotconsole.components.ubi_map_picker_provider.UbiMapPickerProviderState
import com.melrorio.android.iotconsole.components.ubi_otc_provider.UbiOTCProviderModifier
import com.melrorio.android.iotconsole.components.ubi_otc_provider.UbiOTCProviderState
import com.melrorio.android.iotconsole.components.ubi_period_provider.UbiPeriodProviderModifier
import com.melrorio.android.iotconsole.components.ubi_period_provider.UbiPeriodProviderState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProvider
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.formattedActivatedState
import com.melrorio.android.iotconsole.entities.channel.v2.formattedLastEntryDate
import com.melrorio.android.iotconsole.entities.channel.v2.formattedLocation
import com.melrorio.android.iotconsole.entities.channel.v2.formattedMACAddress
import com.melrorio.android.iotconsole.entities.channel.v2.formattedSerial
import com.melrorio.android.iotconsole.entities.channel.v2.formattedStorageUsage
import com.melrorio.android.iotconsole.entities.channel.v2.formattedTrafficUsage
import com.melrorio.android.iotconsole.entities.channel.v2.isSupportMapTrack
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode
import com.melrorio.android.iotconsole.extensions.ViewData
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.channel_view.Page
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the detail tab needs: the channel to show, the Android context, the coroutine
 * scope, navigation callbacks and the provider state holders. All of these are owned by the
 * caller. The instance is called like a function through its composable invoke operator.
 */
internal class UbiChannelDetailContent(
    private val channel: UbiChannel,
    private val imageOrPhotoPickerState: State<UbiImageOrPhotoPickerState>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val promptProviderState: State<UbiPromptProviderState>,
    private val parentGateways: MutableState<ViewData<List<UbiChannel>>>,
    private val onNavigateBack: () -> Unit,
    private val onNavigateGateway: (UbiChannel, String) -> Unit,
    private val systemConfirmationsProviderState: State<UbiSystemConfirmationsProviderState>,
    private val ubiNavigateChannelPage: (Page) -> Unit,
    private val mapPickerProviderState: State<UbiMapPickerProviderState>,
    private val periodProviderState: State<UbiPeriodProviderState>,
    private val otcProviderState: State<UbiOTCProviderState>
) {
    /**
     * Must run inside composition. Because it reads each State's value here, Compose recomposes
     * this content when any of those holders changes, and every row handler is rebuilt on each
     * pass.
     */
    @Composable
    operator fun invoke() {
        // The outer column takes the full width and scrolls vertically. rememberScrollState keeps
        // the scroll offset across recompositions, so a state change does not jump back to the
        // top.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The avatar reads the current picker state. The same holder is rendered again by
            // UbiImageOrPhotoPickerModifier as the last child of this column.
            BuildAvatarBoxView(
                channel = channel,
                state = imageOrPhotoPickerState.value
            )
            // The first card holds the editable or navigable rows: name, the optional parent
            // gateway, plan, both usage rows, and then either map track or location.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .background(
                        color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                        shape = RoundedCornerShape(8.dp)
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // hasAccessMark is the negation of sharedAccessMark, so a channel not marked as
                // shared gets true here. The name launcher receives promptProviderState, which is
                // also the holder UbiPromptProvider renders below.
                BuildRow(
                    title = stringResource(R.string.Channel_Name),
                    value = channel.name,
                    hasAccessMark = !channel.sharedAccessMark,
                    click = ChannelNameLauncher(
                        scope = scope,
                        promptProviderState = promptProviderState,
                        channel = channel,
                        context = context
                    )
                )

                // The product id is taken from the channel's qrcode with the context, and the row
                // appears only when that id reports a gateway sub-channel. Its value is the
                // ViewData wrapper itself, not a string. The launcher gets the MutableState, not a
                // snapshot, so it can replace the gateway list that this row displays.
                if (channel.qrcode.productId(context).isGatewaySubChannel()) {
                    BuildRow(
                        title = stringResource(R.string.Channel_ParentGateway),
                        value = parentGateways.value,
                        hasAccessMark = !channel.sharedAccessMark,
                        click = ParentGatewaysLauncher(
                            scope = scope,
                            parentGateways = parentGateways,
                            channel = channel,
                            context = context,
                            onNavigateBack = onNavigateBack,
                            onNavigateGateway = onNavigateGateway,
                            systemConfirmationsProviderState = systemConfirmationsProviderState
                        )
                    )
                }
                // The plan label needs the context to build its text, unlike the usage rows below,
                // which use channel properties directly.
                BuildRow(
                    title = stringResource(R.string.Channel_Plan),
                    value = channel.plan.computedLabel(context = context)
                )
                // The storage and traffic rows are read-only. Each adds a description string under
                // its value and has no click handler.
                BuildRow(
                    title = stringResource(R.string.Channel_StorageUsage),
                    value = channel.formattedStorageUsage,
                    description = stringResource(R.string.Channel_StorageUsage_Description)
                )
                BuildRow(
                    title = stringResource(R.string.Channel_TrafficUsage),
                    value = channel.formattedTrafficUsage,
                    description = stringResource(R.string.Channel_TrafficUsage_Description)
                )

                // Exactly one of the two branches adds the card's last row. Both pass hasDivider =
                // false for that reason. If a row is added after this block, the divider flags
                // need to move with it.
                if (channel.isSupportMapTrack(context)) {
                    // The map track row shows no value text. Its launcher gets only scope, context
                    // and ubiNavigateChannelPage, so it moves to another channel Page rather than
                    // opening a picker here.
                    BuildRow(
                        title = stringResource(R.string.Channel_ViewMapTrack),
                        value = "",
                        hasDivider = false,
                        click = MapTrackLauncher(
                            scope = scope,
                            context = context,
                            ubiNavigateChannelPage = ubiNavigateChannelPage
                        )
                    )
                } else {
                    // When map track is unsupported, the location row opens the map picker through
                    // mapPickerProviderState. That holder is rendered by
                    // UbiMapPickerProviderModifier at the bottom of the column.
                    BuildRow(
                        title = stringResource(R.string.Channel_Location),
                        value = channel.formattedLocation,
                        description = stringResource(R.string.Channel_Location_Description),
                        hasDivider = false,
                        click = OpenMapPickerAction(
                            scope = scope,
                            channel = channel,
                            context = context,
                            mapPickerProviderState = mapPickerProviderState
                        )
                    )
                }
            }

            // The second card is purely informational. None of its rows has a click handler.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .background(
                        color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                        shape = RoundedCornerShape(8.dp)
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The activation text depends on the context, and the row adds an explanatory
                // description under it.
                BuildRow(
                    title = stringResource(R.string.Channel_ActivatedAt),
                    value = channel.formattedActivatedState(context = context),
                    description = stringResource(R.string.Channel_ActivatedAt_Description)
                )
                BuildRow(
                    title = stringResource(R.string.Channel_Serial),
                    value = channel.formattedSerial
                )
                BuildRow(
                    title = stringResource(R.string.Channel_MACAddress),
                    value = channel.formattedMACAddress
                )
                // status is nullable. The comparison with true treats a null status the same as a
                // missing SSID, so the non-null assertion below is reached only after this check
                // has seen a non-null status. The ICCID block follows the same pattern.
                if (channel.status?.getHasSSID() == true) {
                    BuildRow(
                        title = stringResource(R.string.Channel_SSID),
                        value = channel.status!!.getFormattedSSID()
                    )
                }
                if (channel.status?.getHasICCID() == true) {
                    BuildRow(
                        title = stringResource(R.string.Channel_ICCID),
                        value = channel.status!!.getFormattedICCID()
                    )
                }
                // Last entry date closes the card, so it is the only row here without a divider.
                BuildRow(
                    title = stringResource(R.string.Channel_LastEntryAt),
                    value = channel.formattedLastEntryDate,
                    hasDivider = false
                )
            }
            // The operations card is composed only for channels whose sharedAccessMark is false. A
            // shared channel therefore never shows Clear Data or Delete.
            if (!channel.sharedAccessMark) {
                Column(
                    modifier = Modifier
                        .padding(20.dp)
                        .background(
                            color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                            shape = RoundedCornerShape(8.dp)
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Clear Data is drawn in the accent colour and has no value text. Its action
                    // receives the confirmation, period and OTC provider states, which are the
                    // same holders rendered by the three providers at the bottom.
                    BuildRow(
                        title = stringResource(R.string.Channel_Operation_ClearData),
                        value = "",
                        description = stringResource(R.string.Channel_Operation_ClearData_Description),
                        field = colorResource(id = R.color.melroRioAccentColor),
                        click = ClearDataAction(
                            scope = scope,
                            channel = channel,
                            context = context,
                            systemConfirmationsProviderState = systemConfirmationsProviderState,
                            periodProviderState = periodProviderState,
                            otcProviderState = otcProviderState
                        )
                    )
                    // Delete also uses the accent colour and ends the card without a divider. Its
                    // action gets onNavigateBack and the prompt provider state, which is the same
                    // prompt holder used by the channel name row.
                    BuildRow(
                        title = stringResource(R.string.Channel_Operation_Delete),
                        field = colorResource(id = R.color.melroRioAccentColor),
                        value = "",
                        description = stringResource(R.string.Channel_Operation_Delete_Description),
                        hasDivider = false,
                        click = DeleteChannelAction(
                            scope = scope,
                            onNavigateBack = onNavigateBack,
                            channel = channel,
                            promptProviderState = promptProviderState,
                            context = context
                        )
                    )
                }
            }
            // The providers are composed on every pass, whatever rows are visible. They sit inside
            // the scrolling column after the cards and each reads its holder's current value. A
            // handler above that changes one of these holders therefore triggers recomposition
            // here.
            UbiSystemConfirmationsProvider(
                providerState = systemConfirmationsProviderState.value
            )
            UbiMapPickerProviderModifier(providerState = mapPickerProviderState.value)
            UbiPeriodProviderModifier(providerState = periodProviderState.value)
            UbiOTCProviderModifier(providerState = otcProviderState.value)
            UbiPromptProvider(providerState = promptProviderState.value)
            UbiImageOrPhotoPickerModifier(providerState = imageOrPhotoPickerState.value)
        }
    }
}
