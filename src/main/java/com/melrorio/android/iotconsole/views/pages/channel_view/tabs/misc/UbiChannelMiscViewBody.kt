/*
 * Renders a channel page's misc tab as a full-screen lazy list whose rows can be reordered by
 * dragging, and composes six provider components alongside it. UbiChannelMiscViewLazyColumnContent
 * builds the list items from the channel, the context, every provider state, the editable field
 * list and the same reorder state that drives the list. Each provider receives the current value
 * of its State. Those values are read here during composition, so this body recomposes whenever
 * any of them changes.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.melrorio.android.iotconsole.components.ubi_channel_fields_provider.UbiChannelFieldsProviderModifier
import com.melrorio.android.iotconsole.components.ubi_channel_fields_provider.UbiChannelFieldsProviderState
import com.melrorio.android.iotconsole.components.ubi_chart_view_config_provider.UbiChartViewConfigProviderModifier
import com.melrorio.android.iotconsole.components.ubi_chart_view_config_provider.UbiChartViewConfigProviderState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_sensors_provider.UbiSensorsProviderModifier
import com.melrorio.android.iotconsole.components.ubi_sensors_provider.UbiSensorsProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProvider
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.components.ubi_timezones_provider.UbiTimezonesProvider
import com.melrorio.android.iotconsole.components.ubi_timezones_provider.UbiTimezonesProviderState
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import org.burnoutcrew.reorderable.ReorderableLazyListState
import org.burnoutcrew.reorderable.detectReorderAfterLongPress
import org.burnoutcrew.reorderable.reorderable

/**
 * All state arrives from the caller. This function only reads the provider states and passes
 * availableFields on, so whether a reordering outlives this composition depends on where the
 * caller keeps that state.
 */
@Composable
fun UbiChannelMiscViewBody(
    state: ReorderableLazyListState,
    channel: UbiChannel,
    context: Context,
    timezonesProviderState: State<UbiTimezonesProviderState>,
    fieldsProviderState: State<UbiChannelFieldsProviderState>,
    availableFields: MutableState<List<UbiChannelField>>,
    systemConfirmationsProviderState: State<UbiSystemConfirmationsProviderState>,
    chartViewConfigProviderState: State<UbiChartViewConfigProviderState>,
    sensorsProviderState: State<UbiSensorsProviderState>,
    promptProviderState: State<UbiPromptProviderState>,
) {
    // The reorderable modifiers and the LazyColumn must share one ReorderableLazyListState, whose
    // listState is given to the list, so drag offsets are measured against the items actually
    // shown. detectReorderAfterLongPress starts a drag only after a long press, leaving plain taps
    // and scrolling to the rows.
    LazyColumn(modifier = Modifier
        .fillMaxSize()
        .reorderable(state)
        .detectReorderAfterLongPress(state),

        state = state.listState,

        content = UbiChannelMiscViewLazyColumnContent(
            channel,
            context,
            timezonesProviderState,
            fieldsProviderState,
            availableFields,
            state,
            systemConfirmationsProviderState,
            chartViewConfigProviderState,
            sensorsProviderState,
            promptProviderState
        )
    )

    // The providers are composed after the list at the same level, each reading its State's value
    // at this point in composition.
    UbiSystemConfirmationsProvider(providerState = systemConfirmationsProviderState.value)
    UbiChartViewConfigProviderModifier(providerState = chartViewConfigProviderState.value)
    UbiSensorsProviderModifier(providerState = sensorsProviderState.value)
    UbiTimezonesProvider(providerState = timezonesProviderState.value)
    UbiChannelFieldsProviderModifier(providerState = fieldsProviderState.value)
    UbiPromptProvider(providerState = promptProviderState.value)
}
