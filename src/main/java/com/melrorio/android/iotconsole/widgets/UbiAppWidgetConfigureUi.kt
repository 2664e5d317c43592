/*
 * Renders a widget setup screen where the user picks one channel from the view model's list and
 * hands its id to the caller. While viewModel.loading is true only a loading text is shown;
 * otherwise a column shows a title, a read-only channel dropdown, an optional error message and a
 * submit button. Picking a dropdown item stores the channel id in the view model and clears any
 * error. Pressing submit reads that stored id and passes it to onSubmit, or passes the failure to
 * the view model's showError. Whether the dropdown is open is held only inside this composable.
 */
package com.melrorio.android.iotconsole.widgets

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
 * The opt-in is needed because ExposedDropdownMenuBox and ExposedDropdownMenuDefaults are
 * experimental Material APIs; onSubmit receives the selected channel id as a String.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun UbiAppWidgetConfigureUi(
    modifier: Modifier = Modifier,
    onSubmit: (String) -> Unit,
    viewModel: UbiAppWidgetConfigureUiViewModel = viewModel()
) {

    // Kept with remember so the menu's open or closed state survives recomposition but is not
    // stored in the view model, and it starts closed each time this composable enters composition.
    var channelsExpanded by remember { mutableStateOf(false) }
    // Read here during composition because the button's click lambda runs outside composition,
    // where LocalContext cannot be read, yet showError needs a context.
    val context = LocalContext.current

    // This block and the next use opposite conditions on the same flag, so once their animations
    // settle only one of the two is on screen.
    AnimatedVisibility(visible = viewModel.loading) {

        Row(
            modifier = modifier,
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {

            Text(
                text = stringResource(id = R.string.Loading),
                fontSize = 16.sp
            )
        }

    }

    AnimatedVisibility(visible = viewModel.loading.not()) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            /**
             * Title
             */
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = stringResource(id = R.string.widgetConfigureUi_title),
                    color = UbiAppStyle.styleSheet.melroRioTextColor
                )

            }

            Spacer(modifier = modifier.size(UbiAppStyle.styleSheet.ubiHorizontalGap))

            /**
             * Select Channel
             */
            ExposedDropdownMenuBox(expanded = channelsExpanded, onExpandedChange = {
                channelsExpanded = it
            }, modifier = Modifier.fillMaxWidth()) {

                // Shows the name of the first channel whose channelId equals expectChannelId; when
                // no id is selected yet (null) or no channel matches it, the empty-label string is
                // shown instead, and typing is blocked by enabled = false and readOnly.
                TextField(
                    value = viewModel.channels.firstOrNull { it.channelId == viewModel.expectChannelId }?.name
                        ?: stringResource(id = R.string.widgetConfigureUi_label_empty),
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    enabled = false,
                    readOnly = true,
                    label = ComposableSingletonsUbiAppWidgetConfigureUiKt.lambda_1,
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = channelsExpanded)
                    },
                    colors = ExposedDropdownMenuDefaults.textFieldColors()
                )

                ExposedDropdownMenu(expanded = channelsExpanded, onDismissRequest = {
                    channelsExpanded = false
                }) {

                    // Adds one menu item per channel in list order; if two channels shared an id,
                    // the field above would show the first one's name whichever of them was
                    // picked.
                    viewModel.channels.forEach {
                        // Stores the chosen id first, then clears any earlier error, then closes
                        // the menu, so the next recomposition shows the new name with no stale
                        // message.
                        DropdownMenuItem(onClick = {
                            viewModel.updateExpectChannelId(it.channelId)
                            viewModel.hideError()
                            channelsExpanded = false
                        }, modifier = modifier) {
                            Text(
                                text = it.name,
                                color = UbiAppStyle.styleSheet.melroRioTextColor
                            )
                        }
                    }
                }
            }


            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                /**
                 * Error Message
                 */
                viewModel.errorMessage?.let { message ->
                    Text(text = "$message", color = MaterialTheme.colors.error)
                }

                Spacer(modifier = modifier.size(UbiAppStyle.styleSheet.ubiHorizontalGap))


                /**
                 * Submit Button
                 */
                Button(
                    onClick = {

                        try {
                            // With no channel selected, submission stops here by throwing
                            // UbiError.InvalidParams, so onSubmit is never called with a missing
                            // id.
                            val expectChannelId = viewModel.expectChannelId ?: throw UbiError.InvalidParams
                            onSubmit.invoke(expectChannelId)
                        } catch (exception: Exception) {
                            // The stack trace goes to standard error, while the user sees only
                            // what showError produces from the exception.
                            exception.printStackTrace()
                            // The same path covers an exception thrown by onSubmit itself; the
                            // selection is kept, so the user can press submit again.
                            viewModel.showError(context = context, error = exception)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp)
                        .height(48.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                        contentColor = Color.White
                    ),
                    content = ComposableSingletonsUbiAppWidgetConfigureUiKt.lambda_2
                )
            }

        }
    }
}
