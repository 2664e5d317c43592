/*
 * Builds the items of a channel's misc tab as a function object that can be passed wherever a
 * LazyColumn content lambda is expected. A header item always comes first, fed by the channel,
 * context, timezone state and field provider state. If the mutable list of available fields is
 * non-empty, a title item and one draggable row per field follow. Each row is wrapped in
 * ReorderableItem and bound to the shared ReorderableLazyListState, so the lazy item keys and the
 * reorder keys must agree.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.components.ubi_channel_fields_provider.UbiChannelFieldsProviderState
import com.melrorio.android.iotconsole.components.ubi_chart_view_config_provider.UbiChartViewConfigProviderState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_sensors_provider.UbiSensorsProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.components.ubi_timezones_provider.UbiTimezonesProviderState
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.ReorderableLazyListState

/**
 * Implementing (LazyListScope) -> Unit lets an instance stand in directly for a content lambda.
 * All inputs are kept as constructor fields and read again on each invoke.
 */
internal class UbiChannelMiscViewLazyColumnContent(
    private val channel: UbiChannel,
    private val context: Context,
    private val timezonesProviderState: State<UbiTimezonesProviderState>,
    private val fieldsProviderState: State<UbiChannelFieldsProviderState>,
    private val availableFields: MutableState<List<UbiChannelField>>,
    private val state: ReorderableLazyListState,
    private val systemConfirmationsProviderState: State<UbiSystemConfirmationsProviderState>,
    private val chartViewConfigProviderState: State<UbiChartViewConfigProviderState>,
    private val sensorsProviderState: State<UbiSensorsProviderState>,
    private val promptProviderState: State<UbiPromptProviderState>,
) : (LazyListScope) -> Unit {

    /**
     * availableFields.value is read when invoke runs, so the emitted items reflect the list at
     * that moment. For example, with three fields the column holds five items: the header, the
     * title and three rows.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.apply {
            item {
                UbiChannelMiscHeader(
                    channel = channel,
                    context = context,
                    timezonesProviderState = timezonesProviderState,
                    fieldsProviderState = fieldsProviderState
                )
            }

            // With no available fields, only the header is emitted, without the sensor slots title
            // or any rows.
            if (availableFields.value.isNotEmpty()) {
                // This title item has no key and always sits between the header and the first
                // field row.
                item(content = ComposableSingletonsUbiChannelMiscViewKt.`lambda-1`)

                // Each field's key is used both as the lazy item key and as the ReorderableItem
                // key, so drag state follows the field rather than its index. LazyColumn requires
                // these keys to be unique within the list.
                items(items = availableFields.value, key = { it.key }) { item ->
                    ReorderableItem(
                        reorderableState = state,
                        key = item.key
                    ) { isDragging ->

                        // Highlight the row while it is being dragged
                        val currentBackgroundColor = if (isDragging) Color.LightGray else Color.Transparent

                        // The provider states are unwrapped with .value inside the item, so each
                        // row receives the current plain values rather than the State holders.
                        BuildDeviceSlotRow(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(color = currentBackgroundColor)
                                .padding(10.dp),
                            channel = channel,
                            field = item,
                            systemConfirmationsProviderState = systemConfirmationsProviderState.value,
                            chartViewConfigProviderState = chartViewConfigProviderState.value,
                            sensorsProviderState = sensorsProviderState.value,
                            promptProviderState = promptProviderState.value
                        )
                    }
                }
            }
        }
    }
}
