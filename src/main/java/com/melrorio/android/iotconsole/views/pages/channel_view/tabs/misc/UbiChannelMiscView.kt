/*
 * Shows a channel's available fields as a drag-reorderable list inside a scaffold with
 * pull-to-refresh, where refreshing calls the supplied reload callback. Six top-level
 * MutableStateFlows hold provider states that outlive any one composition. The view collects them
 * into Compose State and hands those holders, with a local copy of the field list, to
 * UbiChannelMiscViewBody. Drag callbacks start coroutines on Dispatchers.IO that receive the same
 * list holder. BuildDeviceSlotRow passes one field and plain provider state values on to
 * UbiChannelMiscItemDeviceSlot.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.melrorio.android.iotconsole.components.ubi_channel_fields_provider.UbiChannelFieldsProviderState
import com.melrorio.android.iotconsole.components.ubi_chart_view_config_provider.UbiChartViewConfigProviderState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_sensors_provider.UbiSensorsProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.components.ubi_timezones_provider.UbiTimezonesProviderState
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.availableFields
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.channel_view.menuItems
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc.components.UbiChannelMiscItemDeviceSlot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.burnoutcrew.reorderable.rememberReorderableLazyListState

// Provider states shared by every instance of this view
private val ubiSystemConfirmationsProviderStateFlow = MutableStateFlow(UbiSystemConfirmationsProviderState())
/**
 * Each mutable flow is paired with a read-only StateFlow view, and the composable collects only
 * the read-only side.
 */
private val ubiSystemConfirmationsProviderState: StateFlow<UbiSystemConfirmationsProviderState> =
    ubiSystemConfirmationsProviderStateFlow.asStateFlow()
private val ubiChartViewConfigProviderStateFlow = MutableStateFlow(UbiChartViewConfigProviderState())
private val ubiChartViewConfigProviderState: StateFlow<UbiChartViewConfigProviderState> =
    ubiChartViewConfigProviderStateFlow.asStateFlow()
private val ubiSensorsProviderStateFlow = MutableStateFlow(UbiSensorsProviderState())
private val ubiSensorsProviderState: StateFlow<UbiSensorsProviderState> =
    ubiSensorsProviderStateFlow.asStateFlow()
private val ubiTimezonesProviderStateFlow = MutableStateFlow(UbiTimezonesProviderState())
private val ubiTimezonesProviderState: StateFlow<UbiTimezonesProviderState> =
    ubiTimezonesProviderStateFlow.asStateFlow()
private val ubiChannelFieldsProviderStateFlow = MutableStateFlow(UbiChannelFieldsProviderState())
private val ubiChannelFieldsProviderState: StateFlow<UbiChannelFieldsProviderState> =
    ubiChannelFieldsProviderStateFlow.asStateFlow()
private val ubiPromptProviderStateFlow = MutableStateFlow(UbiPromptProviderState())
private val ubiPromptProviderState: StateFlow<UbiPromptProviderState> =
    ubiPromptProviderStateFlow.asStateFlow()

@Composable
fun UbiChannelMiscView(
    modifier: Modifier = Modifier,
    channel: UbiChannel,
    onReloadChannel: suspend (Context) -> Unit
) {
    // Read once per composition, then captured by the IO coroutines and passed to the body.
    val ctx = LocalContext.current
    // Coroutines started from the drag callbacks belong to this scope, so they are cancelled when
    // the view leaves the composition.
    val scope = rememberCoroutineScope()
    val scaffoldState = rememberScaffoldState()

    // collectAsState gives State holders that the body reads, so it recomposes whenever any of the
    // shared provider flows emits a new value.
    val systemConfirmationsProviderState = ubiSystemConfirmationsProviderState.collectAsState()
    val chartViewConfigProviderState = ubiChartViewConfigProviderState.collectAsState()
    val sensorsProviderState = ubiSensorsProviderState.collectAsState()
    val timezonesProviderState = ubiTimezonesProviderState.collectAsState()
    val fieldsProviderState = ubiChannelFieldsProviderState.collectAsState()
    val promptProviderState = ubiPromptProviderState.collectAsState()

    // menuItems is state declared outside this file, so assigning an empty list clears whatever
    // entries were set before this view appeared.
    fun clearMenuItems() {
        menuItems.value = listOf()
    }

    // With the constant key Unit, this runs once each time the view enters the composition and not
    // on recomposition.
    LaunchedEffect(Unit) {
        clearMenuItems()
    }

    // remember has no key here, so a later channel would not replace this list by itself; the
    // effect below does that.
    val stateItems = remember {
        // toMutableList builds a new list, so reordering changes this copy and not the channel's
        // own collection.
        mutableStateOf<List<UbiChannelField>>(channel.availableFields.toMutableList())
    }

    // Runs on first composition and again whenever channel changes by equality, replacing any
    // local reorder with the channel's field order.
    LaunchedEffect(channel) { stateItems.value = channel.availableFields.toMutableList() }

    // Each move or drag-end event launches its own coroutine with the from and to positions
    // supplied by the reorder library.
    val state = rememberReorderableLazyListState(
        onMove = { from, to ->
            scope.launch(Dispatchers.IO) {
                UbiChannelMiscViewOnMove(from, to, ctx, stateItems)
            }
        },
        onDragEnd = { from, to ->
            scope.launch(Dispatchers.IO) {
                UbiChannelMiscViewOnDragEnd(from, to, ctx, channel, stateItems)
            }
        }
    )

    // The Scaffold's content padding is applied to the refresh box so the list is not drawn under
    // the scaffold's bars.
    Scaffold(scaffoldState = scaffoldState) { paddings ->
        PageHelper.BuildPullRefreshBox(
            modifier = modifier
                .fillMaxSize()
                .padding(paddings),
            onRefresh = onReloadChannel
        ) {
            // State holders are passed rather than their values, so the body reads .value itself
            // and recomposes when a provider flow emits.
            UbiChannelMiscViewBody(
                state,
                channel,
                ctx,
                timezonesProviderState,
                fieldsProviderState,
                stateItems,
                systemConfirmationsProviderState,
                chartViewConfigProviderState,
                sensorsProviderState,
                promptProviderState
            )
        }
    }
}

/**
 * Takes plain provider state values rather than State holders, so the caller must read .value
 * before calling it.
 */
@Composable
fun BuildDeviceSlotRow(
    modifier: Modifier,
    channel: UbiChannel,
    field: UbiChannelField,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    chartViewConfigProviderState: UbiChartViewConfigProviderState,
    sensorsProviderState: UbiSensorsProviderState,
    promptProviderState: UbiPromptProviderState
) {
    // Forwards every argument unchanged and in the same order.
    UbiChannelMiscItemDeviceSlot(
        modifier, channel, field,
        systemConfirmationsProviderState,
        chartViewConfigProviderState,
        sensorsProviderState,
        promptProviderState
    )
}
