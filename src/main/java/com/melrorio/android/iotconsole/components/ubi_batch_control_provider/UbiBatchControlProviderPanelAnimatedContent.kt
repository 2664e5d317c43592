/*
 * Renders the batch control panel body: a title bar, then either a scrollable list of batch
 * commands with an optional error message and a submit button, or an empty-data view. The options
 * and prompt providers are drawn after the column from their current state values. The list items
 * receive the same errorMessage state that is read here, so a message they write appears above the
 * button.
 */
package com.melrorio.android.iotconsole.components.ubi_batch_control_provider

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderModifier
import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.local.UbiTaskCommand

@Composable
fun UbiBatchControlProviderPanelAnimatedContent(
    scope: AnimatedVisibilityScope,
    title: String,
    dirty: Int,
    errorMessage: MutableState<String>,
    onSubmit: (List<UbiTaskCommand>) -> Unit,
    onClickDismiss: () -> Unit,
    channel: UbiChannel,
    optionsProviderState: State<UbiOptionsProviderState>,
    promptProviderState: State<UbiPromptProviderState>,
    context: Context
) {

    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top
    ) {
        // The arguments are positional, so their order must match the title bar's parameters:
        // dismiss callback, then title.
        TitleBar(
            onClickDismiss, title
        )
        Spacer(Modifier.height(8.dp))
        // The list appears only when reloadCounter is non-zero and commands has entries; for
        // example, a counter of 0 with three commands still shows the empty-data view.
        if (reloadCounter.value != 0 && commands.value.isNotEmpty()) {
            // weight(1f, fill = false) lets the list shrink to its content but never take more
            // than the leftover height, which keeps the error panel and button visible under a
            // long list.
            LazyColumn(
                modifier = Modifier.weight(1f, fill = false),
                content = BatchCommandItems(
                    channel,
                    optionsProviderState,
                    promptProviderState,
                    context,
                    errorMessage
                )
            )
            // An empty string means no error, so the panel stays hidden until something writes a
            // message into errorMessage.
            if (errorMessage.value.isNotEmpty()) {
                UbiMessagePanel(message = errorMessage.value, type = MessageType.Error)
            }
            // Keying remember on onSubmit reuses the same click handler across recompositions and
            // builds a new one only when a different onSubmit arrives.
            Button(
                onClick = remember(onSubmit) { GoAheadAction(onSubmit) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .padding(horizontal = 12.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                    contentColor = Color.White
                ),
                content = lambda1
            )
        } else {
            UbiEmptyDataView()
        }
    }
    // These sit outside the Column and read .value here, so a change to either state recomposes
    // this function and refreshes the providers.
    UbiOptionsProviderModifier(optionsProviderState.value)
    UbiPromptProvider(promptProviderState.value)
}
