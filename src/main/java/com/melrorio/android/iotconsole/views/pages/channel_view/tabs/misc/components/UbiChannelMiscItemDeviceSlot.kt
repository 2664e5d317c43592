/*
 * Renders one row of a channel's misc tab for a single field: a drag handle, a visibility toggle,
 * and a tappable summary with the field label, chart boundaries, an alterable-slot help button and
 * the sensor unit. Tapping the summary calls onClick, which offers an option sheet and hands the
 * choice to updateFieldName, updateChartViewConfig, customizeUnit or updateSensor. Each handler
 * opens its own provider dialog, validates the result, saves through a UbiChannel extension and
 * broadcasts ChannelsChanged. They share one error pattern: a non-Submit result becomes
 * UserCancelled, which is dropped silently; other exceptions go to showError; hideLoading runs in
 * finally. Visibility is kept in local state and saved for every available field at once.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider.ViewOptionRow
import com.melrorio.android.iotconsole.components.ubi_chart_view_config_provider.UbiChartViewConfigProviderState
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_sensors_provider.UbiSensorsProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSensor
import com.melrorio.android.iotconsole.entities.channel.UbiChannelVPref
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.computedLabel
import com.melrorio.android.iotconsole.entities.channel.field.isUnitCustomizable
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.availableFields
import com.melrorio.android.iotconsole.entities.channel.v2.computeDeviceSlotOfField
import com.melrorio.android.iotconsole.entities.channel.v2.computeSensorOfDeviceSlot
import com.melrorio.android.iotconsole.entities.channel.v2.computedSensors
import com.melrorio.android.iotconsole.entities.channel.v2.isSensorsAvailable
import com.melrorio.android.iotconsole.entities.channel.v2.replaceSensorAndSave
import com.melrorio.android.iotconsole.entities.channel.v2.saveChartViewConfig
import com.melrorio.android.iotconsole.entities.channel.v2.saveCustomUnit
import com.melrorio.android.iotconsole.entities.channel.v2.saveFieldName
import com.melrorio.android.iotconsole.entities.channel.v2.saveVPrefFields
import com.melrorio.android.iotconsole.entities.channel.v2.swapSensorsAndSave
import com.melrorio.android.iotconsole.entities.device.UbiDevice
import com.melrorio.android.iotconsole.extensions.string.isValidCustomUnit
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every value derived below is recomputed from channel and field on each recomposition. Only
 * currentVisible survives between recompositions, through remember.
 */
@Composable
fun UbiChannelMiscItemDeviceSlot(
    modifier: Modifier,
    channel: UbiChannel,
    field: UbiChannelField,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    chartViewConfigProviderState: UbiChartViewConfigProviderState,
    sensorsProviderState: UbiSensorsProviderState,
    promptProviderState: UbiPromptProviderState
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // deviceSlot may be null. In that case slotSensor is null, alterableText stays empty, and
    // onClick offers no updateSensor option.
    val deviceSlot = channel.computeDeviceSlotOfField(context, field)
    // Label and key are combined for dialog titles and messages, e.g. label "Temp" and key
    // "field1" give "Temp (field1)".
    val fieldName = "${field.computedLabel} (${field.key})"
    // A side shows "∞" when the vpref or the boundary is null, or when the formatter returns null.
    // Both strings are drawn only when at least one boundary is set, so an unset side appears as ∞
    // next to a set one.
    val upperBoundary = if (field.vpref?.upperBoundary != null) (field.vpref?.getFormattedUpperBoundary() ?: "∞") else "∞"
    val lowerBoundary = if (field.vpref?.lowerBoundary != null) (field.vpref?.getFormattedLowerBoundary() ?: "∞") else "∞"
    // A non-empty alterableText is what makes the help button appear further down.
    val alterableText = if (deviceSlot?.alterable == true) context.getString(R.string.Field_Sensor_Operation_Update_Alterable) else ""
    val sensorUnitLabel = field.unit.computedSensorProfile.label(context)
    val slotSensor = if (deviceSlot != null) channel.computeSensorOfDeviceSlot(deviceSlot) else null
    // Kept as local state so a tap can change the icon at once, before the saved vpref comes back
    // with the channel. A null value draws a blurred placeholder instead of an icon, and
    // toggleVisible ignores taps while it is null.
    var currentVisible by remember {
        mutableStateOf<ViewOptionRow.FieldVisible?>(ViewOptionRow.FieldVisible.fromRaw(field.vpref?.visible))
    }

    // Keyed on the stored visible value. When the channel reloads with a different vpref, the
    // local state is reset to match it.
    LaunchedEffect(field.vpref?.visible) {
        currentVisible = ViewOptionRow.FieldVisible.fromRaw(field.vpref?.visible)
    }

    Row(modifier = modifier, horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically) {
        // The modifier order matters here: padding comes before clickable and background. The 10dp
        // end gap is therefore neither tappable nor tinted, and the same holds for the toggle box.
        Box(
            modifier = Modifier
                .size(40.dp)
                .padding(end = 10.dp)
                .clickable {
                    // Runs on the IO dispatcher. The tip itself is shown by showDragTipSnack.
                    scope.launch(Dispatchers.IO) { onSlotClick(context) }
                }
                .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(R.drawable.line_3_horizontal),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colors.secondary
            )
        }
        Box(
            modifier = Modifier
                .size(40.dp)
                .padding(end = 10.dp)
                .clickable {
                    scope.launch(Dispatchers.IO) {
                        // The lambda writes currentVisible from this background coroutine, both
                        // before the save and independent of its outcome.
                        toggleVisible(channel, context, currentVisible, field) { currentVisible = it }
                    }
                }
                .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Copied into a local val because a delegated var cannot be smart-cast to non-null.
            val visible = currentVisible
            if (visible != null) {
                visible.VisibleIcon()
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(6.dp))
                        .background(MaterialTheme.colors.secondary.copy(alpha = 0.3f))
                        .blur(12.dp)
                )
            }
        }
        // BoxWithConstraints provides maxWidth, and the label is capped at 40% of it, e.g. 300dp
        // available gives a 120dp label limit.
        BoxWithConstraints(modifier = Modifier.background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor, RoundedCornerShape(8.dp))) {
            val textMaxWidth: Dp = maxWidth.times(0.4f)
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(10.dp)
                    .clickable {
                        // Unlike the two IO launches above, this one runs in the composition
                        // scope's own context. onClick suspends while its dialogs are open.
                        scope.launch {
                            onClick(
                                context,
                                fieldName,
                                channel,
                                field,
                                deviceSlot,
                                slotSensor,
                                systemConfirmationsProviderState,
                                chartViewConfigProviderState,
                                sensorsProviderState,
                                promptProviderState
                            )
                        }
                    },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    field.computedLabel,
                    modifier = Modifier.widthIn(max = textMaxWidth),
                    color = MaterialTheme.colors.secondary,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The boundary column appears only when at least one of upperBoundary or
                // lowerBoundary is non-null.
                if (field.vpref?.upperBoundary != null || field.vpref?.lowerBoundary != null) {
                    Column(
                        modifier = Modifier.padding(start = 5.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            Text(
                                text = upperBoundary,
                                style = TextStyle(Color(context.getColor(R.color.colorArrowUp)), fontSize = 10.sp),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            Text(
                                text = lowerBoundary,
                                style = TextStyle(Color(context.getColor(R.color.colorArrowDown)), fontSize = 10.sp),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
                if (alterableText.isNotEmpty()) {
                    UbiHelpButton(
                        icon = painterResource(R.drawable.link_circle),
                        title = fieldName,
                        content = HelpButtonContent.Text(alterableText),
                        size = 20.dp
                    )
                }
                // The spacer (0.1) and the unit box (0.3) split whatever width the unweighted
                // children leave. For example, 100dp left over gives 25dp of gap and 75dp for the
                // unit.
                Spacer(modifier = Modifier.weight(0.1f))
                BoxWithConstraints(modifier = Modifier.weight(0.3f), contentAlignment = Alignment.CenterEnd) {
                    Text(text = sensorUnitLabel)
                }
                Icon(
                    painter = painterResource(R.drawable.chevron_forward),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = MaterialTheme.colors.secondary
                )
            }
        }
    }
}

// Tapping the drag handle shows how to reorder the slots.
private suspend fun onSlotClick(context: Context) {
    showDragTipSnack(context)
}

/**
 * Cycles Default → Visible → Hidden → Default. It reports the new value through the callback
 * first, then saves visibility for all available fields.
 */
internal suspend fun toggleVisible(
    channel: UbiChannel,
    context: Context,
    currentVisible: ViewOptionRow.FieldVisible?,
    field: UbiChannelField,
    onCurrentVisibleChanged: (ViewOptionRow.FieldVisible?) -> Unit
) {
    // With no known state there is nothing to cycle from, so the tap does nothing.
    if (currentVisible == null) {
        return
    }
    val nextVisible = when (currentVisible) {
        ViewOptionRow.FieldVisible.Default -> ViewOptionRow.FieldVisible.Visible
        ViewOptionRow.FieldVisible.Visible -> ViewOptionRow.FieldVisible.Hidden
        ViewOptionRow.FieldVisible.Hidden -> ViewOptionRow.FieldVisible.Default
    }
    // Called before the save, so the icon changes without waiting for it.
    onCurrentVisibleChanged(nextVisible)
    try {
        // The whole list of field properties is saved, not just this field's entry.
        channel.saveVPrefFields(context, asVPrefFieldProperties(channel, field, nextVisible))
        // The event lets other screens reload the channel and pick up the new vpref, which also
        // feeds the LaunchedEffect above.
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
    }
    catch (e: Exception) {
        // A failed save is reported here. The callback has already run with nextVisible.
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}

/**
 * Builds one ViewOptionRow per available field, in list order, with its index as position. Only
 * the item equal to field takes nextVisible; the others keep their stored visibility. Example:
 * fields [a, b, c] with b toggled to Hidden give rows (0, a's), (1, Hidden), (2, c's). Each row is
 * then converted with asVPrefFieldProperties.
 */
private fun asVPrefFieldProperties(
    channel: UbiChannel,
    field: UbiChannelField,
    nextVisible: ViewOptionRow.FieldVisible
): List<UbiChannelVPref.Companion.FieldProperties> {
    val properties = channel.availableFields
        .mapIndexed { index, item ->
            val visible: ViewOptionRow.FieldVisible = if (field != item) {
                ViewOptionRow.FieldVisible.fromRaw(item.vpref?.visible)
            } else {
                nextVisible
            }
            ViewOptionRow(index, visible, item)
        }
        .map { item -> item.asVPrefFieldProperties() }
    return properties
}

/**
 * Builds the option sheet and dispatches on the raw string of the chosen option. Rename and chart
 * config are always offered. Unit customization is offered only when field.isUnitCustomizable.
 * Sensor change is offered only for a non-null, alterable slot. The raw strings added here must
 * match the when branches below.
 */
suspend fun onClick(
    context: Context,
    fieldName: String,
    channel: UbiChannel,
    field: UbiChannelField,
    deviceSlot: UbiDevice.Slot?,
    slotSensor: UbiChannelSensor?,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    chartViewConfigProviderState: UbiChartViewConfigProviderState,
    sensorsProviderState: UbiSensorsProviderState,
    promptProviderState: UbiPromptProviderState
) {
    try {
        val actionOptions = mutableListOf<UbiSystemConfirmationsProviderState.Option>()
        actionOptions.add(
            UbiSystemConfirmationsProviderState.Option(
                label = context.getString(R.string.Field_Name_Operation_Update, fieldName),
                raw = "updateName"
            )
        )
        actionOptions.add(
            UbiSystemConfirmationsProviderState.Option(
                label = context.getString(R.string.Field_ChartViewConfig_Operation_Update),
                raw = "updateChartViewConfig"
            )
        )
        if (field.isUnitCustomizable) {
            actionOptions.add(
                UbiSystemConfirmationsProviderState.Option(
                    label = context.getString(R.string.Field_Unit_Operation_Customize),
                    raw = "customizeUnit"
                )
            )
        }
        deviceSlot?.let {
            if (it.alterable) {
                // When sensors are unavailable, the option is still listed, with a suffix on its
                // label. Choosing it then ends in ChannelSensorsNotAvailable inside updateSensor.
                val title = context.getString(R.string.Field_Sensor_Operation_Update) +
                        (if (channel.isSensorsAvailable()) "" else context.getString(R.string.Field_Sensor_Operation_Update_Unavailable))
                actionOptions.add(
                    UbiSystemConfirmationsProviderState.Option(
                        label = title,
                        raw = "updateSensor"
                    )
                )
            }
        }
        // The sheet is opened with an empty title.
        val result = systemConfirmationsProviderState.open("", actionOptions.toList())
        // Dismissing the sheet, or any other non-Submit result, becomes UserCancelled and is
        // dropped silently by the catch below.
        if (result !is UbiSystemConfirmationsProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }
        // A non-String raw produces UnexpectedWithMessage, which is shown as an error. A String
        // matching no branch falls through and does nothing.
        val action = result.option.raw as? String ?: throw UbiError.UnexpectedWithMessage("Unknown action.")
        when (action) {
            "updateName" -> {
                // Each handler catches its own exceptions, so the catch here mostly sees
                // cancellation or the raw-type error.
                return updateFieldName(context, fieldName, channel, field, promptProviderState)
            }
            "updateChartViewConfig" -> {
                return updateChartViewConfig(context, channel, field, chartViewConfigProviderState)
            }
            "customizeUnit" -> {
                return customizeUnit(context, fieldName, channel, field, promptProviderState)
            }
            "updateSensor" -> {
                return updateSensor(context, fieldName, channel, field, slotSensor, sensorsProviderState)
            }
        }
    }
    catch (e: Exception) {
        // UserCancelled is the quiet way out of every dialog in this file. Every other exception
        // is shown to the user.
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}

/**
 * Opens the boundary editor prefilled with the current bounds, rejects inconsistent pairs, and
 * then saves them under field.key.
 */
suspend fun updateChartViewConfig(
    context: Context,
    channel: UbiChannel,
    field: UbiChannelField,
    chartViewConfigProviderState: UbiChartViewConfigProviderState
) {
    try {
        val result = chartViewConfigProviderState.open(
            field.vpref?.upperBoundary,
            field.vpref?.lowerBoundary
        )
        if (result !is UbiChartViewConfigProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }
        val upper = result.upper
        val lower = result.lower
        // Equal non-null bounds are rejected. Two null bounds pass this check and are saved as-is.
        if (upper != null && upper == lower) {
            throw UbiError.InvalidInput
        }
        // The check applies only when both bounds are set. For example, upper 10 with lower 20
        // gives InvalidInput, while upper 20 with lower 10 is saved.
        if (upper != null && lower != null && upper < lower) {
            throw UbiError.InvalidInput
        }
        UbiApp.singleton.dialogEventDispatcher.showLoading()
        // There is a fixed 500 ms pause with the loading indicator shown before the save starts.
        delay(500)
        channel.saveChartViewConfig(context, field.key, upper, lower)
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
        UbiApp.singleton.dialogEventDispatcher.showSnack(
            context.getString(R.string.Field_ChartViewConfig_Operation_Update_Success)
        )
    }
    catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
    finally {
        // Runs on every path, including cancellations that ended before showLoading was called.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

/**
 * Prompts for a unit string prefilled with the current unit label. Text that isValidCustomUnit
 * rejects becomes InvalidInput, reported through showError with nothing saved.
 */
suspend fun customizeUnit(
    context: Context,
    fieldName: String,
    channel: UbiChannel,
    field: UbiChannelField,
    promptProviderState: UbiPromptProviderState
) {
    try {
        val result = promptProviderState.open(
            type = PromptType.Text,
            title = context.getString(R.string.Field_Unit_Operation_Customize),
            message = context.getString(R.string.Field_Unit_Operation_Customize_Prompt, fieldName),
            initValue = field.unit.label,
            placeholder = context.getString(R.string.Input_Placeholder),
            submitButtonLabel = context.getString(R.string.Submit)
        )
        if (result !is UbiPromptProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }
        val text = result.result
        if (!text.isValidCustomUnit()) {
            throw UbiError.InvalidInput
        }
        UbiApp.singleton.dialogEventDispatcher.showLoading()
        delay(500)
        channel.saveCustomUnit(context, field.key, text)
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
        UbiApp.singleton.dialogEventDispatcher.showSnack(
            context.getString(R.string.Field_Unit_Operation_Customize_Success, fieldName)
        )
    }
    catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
    finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

/**
 * Prompts for a new field name prefilled with field.name, or an empty string when it is null, and
 * saves it under field.key.
 */
suspend fun updateFieldName(
    context: Context,
    fieldName: String,
    channel: UbiChannel,
    field: UbiChannelField,
    promptProviderState: UbiPromptProviderState
) {
    try {
        val result = promptProviderState.open(
            type = PromptType.Text,
            title = null,
            message = context.getString(R.string.Field_Name_Operation_Update_Prompt, fieldName),
            initValue = field.name ?: "",
            placeholder = context.getString(R.string.Input_Placeholder),
            submitButtonLabel = context.getString(R.string.Submit)
        )
        if (result !is UbiPromptProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }
        val text = result.result
        // An empty submission counts as cancellation: no error and no save. Whitespace-only text
        // is not empty and is saved.
        if (text.isEmpty()) {
            throw UbiError.UserCancelled
        }
        UbiApp.singleton.dialogEventDispatcher.showLoading()
        delay(500)
        channel.saveFieldName(context, field.key, text)
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
        UbiApp.singleton.dialogEventDispatcher.showSnack(
            context.getString(R.string.Field_Name_Operation_Update_Success, fieldName)
        )
    }
    catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
    finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

/**
 * Lets the user choose a sensor for this field's slot. If the field already has one, the two
 * sensors are swapped; otherwise the chosen sensor is assigned to the field.
 */
suspend fun updateSensor(
    context: Context,
    fieldName: String,
    channel: UbiChannel,
    field: UbiChannelField,
    currentSensor: UbiChannelSensor?,
    sensorsProviderState: UbiSensorsProviderState
) {
    try {
        // Checked before any dialog opens, so unavailable sensors produce an error instead of an
        // empty picker.
        if (!channel.isSensorsAvailable()) {
            throw UbiError.ChannelSensorsNotAvailable
        }
        // Only sensors whose profile.u is non-null are offered.
        val sensors = channel.computedSensors.filter { item -> item.profile.u != null }
        val result = sensorsProviderState.open(fieldName, sensors, currentSensor)
        if (result !is UbiSensorsProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }
        // A Submit carrying no sensor is reported as UnexpectedWithMessage.
        val sensor = result.sensor
            ?: throw UbiError.UnexpectedWithMessage("Sensors info of channel broken.")
        // Choosing the current sensor again returns without loading, saving or a snack. The
        // finally block still runs hideLoading.
        if (currentSensor == sensor) {
            return
        }
        UbiApp.singleton.dialogEventDispatcher.showLoading()
        delay(500)
        // Swapping moves the currently assigned sensor to wherever the chosen one was. Without a
        // current sensor, the chosen one is placed on this field through replaceSensorAndSave.
        if (currentSensor != null) {
            channel.swapSensorsAndSave(context, currentSensor, sensor)
        } else {
            channel.replaceSensorAndSave(context, field, sensor)
        }
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
        UbiApp.singleton.dialogEventDispatcher.showSnack(
            context.getString(R.string.Field_Sensor_Operation_Update_Success, fieldName)
        )
    }
    catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
    finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
