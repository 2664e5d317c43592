/*
 * Shows a form for picking one channel from the view model's list and hands the chosen channel id
 * to onSubmit. The flag model.loading decides whether a loading label or the form is visible. The
 * dropdown writes the picked id into the model and clears any shown error. The submit button reads
 * that id back, and a missing id or an exception from onSubmit goes to model.showError, whose
 * message then appears above the button.
 */
package com.melrorio.android.iotconsole.widgets.modes.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.ExposedDropdownMenuDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * The opt-in is needed because ExposedDropdownMenuBox and its defaults belong to Material's
 * experimental API.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun UbiAppWidgetChartModeConfigureUi(modifier: Modifier = Modifier, onSubmit: (String) -> Unit, model: UbiAppWidgetChartModeConfigureUiViewModel = viewModel()) {
    // Read here because CompositionLocal values can only be read during composition, while
    // showError needs a Context inside the click lambda, which runs later.
    val context = LocalContext.current
    // remember keeps the flag across recompositions only, so the menu reopens closed after a
    // configuration change.
    var channelsExpanded by remember { mutableStateOf(false) }
    // This block and the next use opposite conditions, so one of them is always visible, though
    // both may be on screen while the transition animates.
    AnimatedVisibility(visible = model.loading) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(text = stringResource(id = R.string.Loading), fontSize = 16.sp)
        }
    }
    AnimatedVisibility(visible = !model.loading) {
        Column(modifier = modifier
            .fillMaxSize()
            .padding(8.dp), horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                Text(text = stringResource(id = R.string.widgetConfigureUi_title), color = UbiAppStyle.styleSheet.melroRioTextColor)
            }
            Spacer(modifier.size(UbiAppStyle.styleSheet.ubiHorizontalGap))
            ExposedDropdownMenuBox(
                expanded = channelsExpanded,
                onExpandedChange = {
                    channelsExpanded = it
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Shows the name of the first channel whose channelId equals expectChannelId. With
                // channels "1"→A and "2"→B, an id of "2" shows B, while an id of "3" or null shows
                // the empty label. The field is read-only with a no-op onValueChange, so only the
                // menu can change it.
                TextField(
                    value = (model.channels.firstOrNull { channel ->
                        channel.channelId == model.expectChannelId
                    }?.name) ?: stringResource(id = R.string.widgetConfigureUi_label_empty),
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = {
                        Text(stringResource(id = R.string.widgetConfigureUi_label_channel))
                    },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = channelsExpanded)
                    },
                    colors = ExposedDropdownMenuDefaults.textFieldColors()
                )
                // Called without an import because it is a member of the ExposedDropdownMenuBox
                // scope.
                ExposedDropdownMenu(
                    expanded = channelsExpanded,
                    onDismissRequest = {
                        channelsExpanded = false
                    }
                ) {
                    // If the list is empty, the menu has no entries, the field keeps the empty
                    // label, and submitting fails with InvalidParams.
                    model.channels.forEach { channel ->
                        DropdownMenuItem(onClick = {
                            model.updateExpectChannelId(channel.channelId)
                            model.hideError()
                            channelsExpanded = false
                        }, modifier = modifier) {
                            Text(text = channel.name, color = UbiAppStyle.styleSheet.melroRioTextColor)
                        }
                    }
                }
            }
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // Nothing is drawn while errorMessage is null, so the button keeps its place and
                // only shifts down when a message appears.
                model.errorMessage?.let {
                    Text(text = it.toString(), color = MaterialTheme.colors.error)
                }

                Spacer(modifier.size(UbiAppStyle.styleSheet.ubiHorizontalGap))
                Button(
                    onClick = {
                        try {
                            model.apply {
                                // Inside apply, expectChannelId is read from the model. A null id
                                // throws InvalidParams, so it reaches the same catch as any
                                // exception thrown from onSubmit.
                                val channelId = expectChannelId ?: throw UbiError.InvalidParams
                                onSubmit(channelId)
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            // showError is given the context captured during composition.
                            model.showError(context, ex)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp)
                        .height(48.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = colorResource(R.color.melroRioBlueColor), contentColor = Color.White)
                ) {
                    Text(text = stringResource(id = R.string.widgetConfigureUi_action_submit))
                }
            }
        }
    }
}
