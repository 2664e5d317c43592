/*
 * Builds the body of a lazy list where the user picks a channel and an action command, then
 * submits them. The caller passes in state holders that this code shares with it. On each invoke,
 * the code reads those holders and adds one item. The channel picker's click handler rewrites the
 * selected row, the data and the command list. The command picker and the submit button then read
 * that updated state. The submit button passes the same holders and onSubmit to GoAhead.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_input.UbiPicker
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPickerOption
import kotlinx.coroutines.CoroutineScope

/**
 * Because this class is a function of LazyListScope, an instance can be passed wherever list
 * content is expected.
 */
internal class UbiChannelActionProviderPanelContent(
    private val selectedChannelRow: MutableState<ChannelRow>,
    private val supportedCommands: MutableState<List<UbiActionCommandPickerOption>>,
    private val data: MutableState<UbiChannelActionProviderData?>,
    private val context: Context,
    private val channelRows: State<List<ChannelRow>>,
    private val scope: CoroutineScope,
    private val errorMessage: State<String>,
    private val onSubmit: (UbiChannelActionProviderData) -> Unit
) : (LazyListScope) -> Unit {
    /**
     * While reloadCounter is zero, this call adds no item at all, so the list stays empty.
     */
    override fun invoke(listScope: LazyListScope) {
        // Content is only shown once the panel has been loaded at least once
        if (reloadCounter.value != 0) {
            // All controls sit in a single item, so they scroll together as one block.
            listScope.item {
                Text(text = stringResource(id = R.string.UbiChannelActionProviderPannel_Info), modifier = Modifier.padding(horizontal = 12.dp))

                // Channel changes go through PickChannelRow, which updates the selected row, data
                // and supported commands.
                UbiPicker(
                        selectedChannelRow.value,
                        channelRows.value,
                        prefixIcon = lambda1,
                        topBorderVisible = false,
                        bottomBorderVisible = false,
                        onClick = PickChannelRow(scope, selectedChannelRow, data, supportedCommands, context)
                )

                // An empty command list replaces the command picker with the accent-coloured
                // notice below.
                if (supportedCommands.value.isNotEmpty()) {
                    // The shown option is rebuilt from data.value.selectedCommand on each
                    // composition, using the key from getKey. Because data.value is read with !!,
                    // data must be non-null whenever supportedCommands is non-empty.
                    UbiPicker(
                            UbiActionCommandPickerOption(
                                    data.value!!.selectedCommand,
                                    context,
                                    UbiActionCommandPickerOption.getKey(data.value!!.selectedCommand)
                            ),
                            supportedCommands.value,
                            prefixIcon = lambda2,
                            topBorderVisible = false,
                            bottomBorderVisible = false,
                            onClick = remember(data) { OnCommandPicked(data) }
                    )
                } else {
                    // This notice takes the place of the command picker, so no command can be
                    // chosen here.
                    Text(text = stringResource(id = R.string.UbiChannelActionProviderPannel_NoSupportedActions), modifier = Modifier.padding(horizontal = 12.dp), color = colorResource(id = R.color.melroRioAccentColor))
                }

                // An empty string means there is no error, and the message panel is left out.
                if (errorMessage.value.isNotEmpty()) {
                    UbiMessagePanel(message = errorMessage.value, type = MessageType.Error)
                }

                // GoAhead receives the state holders, not their values.
                Button(
                        onClick = GoAhead(context, selectedChannelRow, data, onSubmit),
                        modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp)
                                .height(48.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(backgroundColor = colorResource(id = R.color.melroRioBlueColor), contentColor = Color.White)
                ) {
                    // The button label comes from the generic submit string resource.
                    Text(stringResource(id = R.string.Generic_Button_Submit))
                }
            }
        }
    }

}
