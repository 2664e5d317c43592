/*
 * Renders one switch field of an NR channel as a glance-grid card: a label and toggle on top, the
 * product-specific field image below, and an optional safety-interlock badge. Toggling builds an
 * on/off action command, sends it on the IO dispatcher and marks the card Pending. While Pending,
 * a translucent hourglass overlay covers the card, and a polling loop re-checks the field's most
 * recent command every five seconds. getLastCommandOfCurrentField is shared by the send path and
 * the status check; both treat a missing or unlistable command history as nothing outstanding.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views.nr

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_toggle.UbiToggleView
import com.melrorio.android.iotconsole.entities.channel.UbiChannelCommand
import com.melrorio.android.iotconsole.entities.channel.UbiChannelLastValue
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.computedIconForNR1
import com.melrorio.android.iotconsole.entities.channel.field.computedIconForNR2
import com.melrorio.android.iotconsole.entities.channel.field.computedSafetyInterlockGroup
import com.melrorio.android.iotconsole.entities.channel.field.computedSafetyInterlockGroupLabelWithTitle
import com.melrorio.android.iotconsole.entities.channel.field.formattedLastValue
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedFields
import com.melrorio.android.iotconsole.entities.channel.v2.interactable
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode
import com.melrorio.android.iotconsole.entities.channel.v2.isSinglePort
import com.melrorio.android.iotconsole.entities.channel.v2.listRecentCommands
import com.melrorio.android.iotconsole.entities.channel.v2.sendCommand
import com.melrorio.android.iotconsole.entities.local.UbiActionCommand
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPort
import com.melrorio.android.iotconsole.entities.product.UbiFamily
import com.melrorio.android.iotconsole.extensions.asCharLabel
import com.melrorio.android.iotconsole.services.color_scheme.UbiColorScheme
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Card for the field whose key equals fieldKey. If that key is missing from
 * channel.computedFields, or no port can be built from the field, the card shows an error panel in
 * place of the toggle and image.
 */
@Composable
fun GlanceView_Grid_NR(
    modifier: Modifier = Modifier,
    channel: UbiChannel,
    fieldKey: String,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Takes the first computed field with a matching key, so a duplicate key later in the list is
    // never shown.
    val field = channel.computedFields.find { it.key == fieldKey }

    val port = field?.let { UbiActionCommandPort.From(it) }
    // Sync state survives recomposition but starts as Synced. A command already outstanding before
    // the card first appeared is not shown as Pending until this card sends one itself.
    val state = remember {
        mutableStateOf(ActionCommandSyncState.Synced)
    }

    // Keyed on Unit, so one polling loop runs for the whole time the card is composed. Each pass
    // waits 5000 ms before checking, so the earliest re-check comes five seconds after the state
    // turns Pending.
    LaunchedEffect(key1 = Unit) {
        while (true) {
            delay(5000)
            // Polling does nothing while Synced. Only the Pending state triggers a call to
            // checkLatestCommand, launched in the composable's scope.
            if (state.value == ActionCommandSyncState.Pending) {
                coroutineScope.launch {
                    checkLatestCommand(context, state, channel, fieldKey)
                }
            }
        }
    }

    Column(
        modifier = modifier
            .padding(8.dp)
            .background(
                UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                RoundedCornerShape(size = 8.dp),
            )
            .clip(
                RoundedCornerShape(
                    size = 8.dp,
                )
            ), ) {

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = 10.dp),
            ) {
                // Both the field and its port are needed, because the port supplies the row label.
                if (field == null || port == null) {
                    UbiMessagePanel(Modifier, "$fieldKey not found", MessageType.Error)
                } else {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(port.label(context))
                        Spacer(modifier = Modifier.weight(1f))
                        // The lambda's Boolean result goes back to UbiToggleView: true after a
                        // successful send, false when the user cancels or any step throws.
                        BuildToggleButton(
                            context = context,
                            channel = channel,
                            field = field,
                            onToggle = { checked ->
                                try {

                                    // 查询最后指令信息，如果最后指令没有收到回应，则对用户进行提示

                                    val lastCommand = getLastCommandOfCurrentField(context, channel, fieldKey)
                                    // A null result (no matching command, or the history could not
                                    // be fetched) or an executed command lets the send go ahead
                                    // without asking.
                                    if (lastCommand == null || lastCommand.isExecuted) {
                                        // 命令执行完成
                                    } else {
                                        // The previous command for this field has had no response
                                        // yet. The user must confirm before a second command is
                                        // sent on top of it.
                                        if (! UbiApp.singleton.dialogEventDispatcher.showConfirm(
                                                message = context.getString(R.string.GlanceView_SendCommand_Confirm_ActionCommandPending),
                                                okButtonText = context.getString(R.string.Confirm),
                                            )) {
                                            // Declining the dialog aborts through the catch block,
                                            // which suppresses the error dialog for this case
                                            // only.
                                            throw UbiError.UserCancelled
                                        }
                                    }
                                    // Single-port channels get the plain on/off command.
                                    // Multi-port channels need the port-addressed variant, so the
                                    // device knows which output to switch.
                                    val command = if (channel.isSinglePort(context)) {
                                        if (checked) UbiActionCommand.ToggleOn else UbiActionCommand.ToggleOff
                                    } else {
                                        // Rebuilds the port from the field, shadowing the outer
                                        // port. A null result becomes an error, which the catch
                                        // block reports and answers with false.
                                        val port = field.let { UbiActionCommandPort.From(it) } ?: throw UbiError.UnexpectedWithMessage("Converting field index for port failed.")
                                        if (checked) UbiActionCommand.ToggleOnMulti(port) else UbiActionCommand.ToggleOffMulti(port)
                                    }
                                    // The command object is serialized to a string, and that
                                    // string is what sendCommand transmits.
                                    val commandStr = command.commandObject.stringify()
                                    // The network send runs on the IO dispatcher. If it throws,
                                    // the state below is never set to Pending.
                                    withContext(Dispatchers.IO) {
                                        channel.sendCommand(context, commandStr)
                                    }

                                    // Set only after the send returns, which shows the overlay and
                                    // activates the five-second polling.
                                    state.value = ActionCommandSyncState.Pending
                                    return@BuildToggleButton true
                                } catch (e: Exception) {
                                    // Error dialogs are shown from a new coroutine in the
                                    // composable's scope rather than inline, so the false result
                                    // returns without waiting for the dialog.
                                    coroutineScope.launch {
                                        if (e !is UbiError.UserCancelled) {
                                            UbiApp.singleton.dialogEventDispatcher.showError(
                                                context,
                                                e
                                            )
                                        }
                                    }
                                    return@BuildToggleButton false
                                }
                            },
                        )
                    }
                    BuildFieldIcon(context, channel, field)
                }
            }

            // The overlay is drawn after the content and sized to the parent box, so it covers the
            // label, toggle and image. Taps on it open the waiting notice.
            if (state.value == ActionCommandSyncState.Pending) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clip(RoundedCornerShape(size = 8.dp))
                        .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor.copy(alpha = 0.7f))
                        .clickable(onClick = {
                            coroutineScope.launch {
                                UbiApp.singleton.dialogEventDispatcher.showAlertAsync(
                                    context.getString(R.string.Notification),
                                    context.getString(R.string.GlanceView_SendCommand_Waiting_For_Executing),
                                )
                            }
                        })
                    ,
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.hourglass),
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = colorResource(id = R.color.melroRioBlueColor),
                    )
                }
            }
        }
    }
}

/**
 * 检查当前字段最后指令的执行状态，并更新同步状态
 */
internal suspend fun checkLatestExecutedCommand(
    context: Context,
    actionCommandSyncState: MutableState<ActionCommandSyncState>,
    channel: UbiChannel,
    fieldKey: String
) {
    // History fetch failures come back as null here, so an unreachable server resolves the state
    // to Synced rather than leaving it Pending.
    val command = getLastCommandOfCurrentField(context, channel, fieldKey)
    // Pending only when a command for this field exists and is not yet executed; every other
    // outcome is Synced.
    actionCommandSyncState.value = if (command != null && ! command.isExecuted) {
        ActionCommandSyncState.Pending
    } else {
        ActionCommandSyncState.Synced
    }
}

/**
 * Shows the NR1 or NR2 artwork for the field. When the channel's product is neither family, it
 * shows an error panel instead.
 */
@Composable
fun BuildFieldIcon(context: Context, channel: UbiChannel, field: UbiChannelField) {
    val fieldIcon = getFieldIcon(context, channel, field)
    val coroutineScope = rememberCoroutineScope()
    if (fieldIcon != null) {
        Box(
            modifier = Modifier.padding(horizontal = 10.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            Image(
                painter = painterResource(id = fieldIcon),
                contentDescription = null,
                modifier = Modifier
                    .height(150.dp)
                    .fillMaxSize()
            )
            // 安全锁视图
            safetyInterlockGroup(field)?.let { safetyInterlockGroup ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopEnd,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.clickable(
                            onClick = {
                                val msg = safetyInterlockGroupLabel(context, field)
                                if (msg != null) {
                                    coroutineScope.launch {
                                        UbiApp.singleton.dialogEventDispatcher.showAlert(
                                            message = msg,
                                        )
                                    }
                                }
                            },
                        ),
                    ) {
                        Box(
                            contentAlignment = Alignment.Center,
                        ) {
                            safetyLockImage()
                            // The group number is shown as a character label over the lock image.
                            Text(text = safetyInterlockGroup.asCharLabel, modifier = Modifier.padding(top = 2.dp), color = Color.White)
                        }
                    }
                }
            }
        }
    } else {
        UbiMessagePanel(Modifier, "No field index", MessageType.Error)
    }
}

/**
 * Channels that are not interactable show the formatted last value as read-only text instead of a
 * toggle.
 */
@Composable
fun BuildToggleButton(
    context: Context,
    channel: UbiChannel,
    field: UbiChannelField,
    onToggle: suspend (Boolean) -> Boolean
) {
    val canControl = channel.interactable
    Column {
        if (canControl) {
            // The toggle starts on only when the last value reads as SwitchState.On. A null
            // lastValue, or any other state, starts it off.
            UbiToggleView(
                initState = field.lastValue?.computedAsSwitchState == UbiChannelLastValue.SwitchState.On,
                onToggle = onToggle
            )
        } else {
            Text(field.formattedLastValue(context))
        }
    }
}

fun safetyInterlockGroup(field: UbiChannelField?): Int? {
    return field?.computedSafetyInterlockGroup
}

fun safetyInterlockGroupLabel(context: Context, field: UbiChannelField?): String? {
    return field?.computedSafetyInterlockGroupLabelWithTitle(context)
}

@Composable
fun safetyLockImage() {
    // For the System scheme the image follows isSystemInDarkTheme; Light and Dark pick their image
    // directly.
    val imageId = when (UbiColorScheme.singleton.selectedColorScheme) {
        UbiColorScheme.Scheme.System -> if (isSystemInDarkTheme()) R.drawable.glance_nr1_lock_dark else R.drawable.glance_nr1_lock
        UbiColorScheme.Scheme.Light -> R.drawable.glance_nr1_lock
        UbiColorScheme.Scheme.Dark -> R.drawable.glance_nr1_lock_dark
    }
    Image(
        painter = painterResource(id = imageId),
        contentDescription = null,
        modifier = Modifier.width(40.dp)
    )
}

/**
 * Returns a drawable resource id, or null when the product belongs to neither family.
 */
@DrawableRes
fun getFieldIcon(context: Context, channel: UbiChannel, field: UbiChannelField): Int? {
    val productId = channel.qrcode.productId(context)
    // NR1 membership is tested first, so a product that matches both families gets the NR1 icon.
    return if (productId.isBelongsTo(UbiFamily.NR1)) {
        field.computedIconForNR1
    } else if (productId.isBelongsTo(UbiFamily.NR2)) {
        field.computedIconForNR2
    } else {
        null
    }
}

/**
 * 取最近指令列表中第一个属于当前字段的指令
 */
suspend fun getLastCommandOfCurrentField(context: Context, channel: UbiChannel, fieldKey: String): UbiChannelCommand? {
    // Any exception while listing recent commands is swallowed and turned into null, and the
    // function returns null.
    val commands = withContext(Dispatchers.IO) { try { channel.listRecentCommands(context) } catch (_: Exception) { null } } ?: return null
    // Keys are matched by the pattern "field" plus the port index. A command for port index 2
    // matches key "field2" and nothing else.
    commands
        .forEach { command ->
            val matched = when (val actionCommand = command.actionCommand) {
                is UbiActionCommand.ToggleOnMulti -> fieldKey == "field${actionCommand.port.index}"
                is UbiActionCommand.ToggleOnMultiDuration -> fieldKey == "field${actionCommand.port.index}"
                is UbiActionCommand.ToggleOffMulti -> fieldKey == "field${actionCommand.port.index}"
                is UbiActionCommand.ToggleOffMultiDuration -> fieldKey == "field${actionCommand.port.index}"
                else -> false
            }
            // The scan stops at the first match, in the order listRecentCommands returns the
            // commands.
            if (matched) {
                return command
            }
        }

    // Reached when the list is empty or no multi-port toggle command names this field.
    return null

}
