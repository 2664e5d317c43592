/*
 * Builds the contents of a lazy list with one option row for each entry in commands.value. Each
 * row gets the channel, the shared error message and the current options and prompt provider
 * states.
 */
package com.melrorio.android.iotconsole.components.ubi_batch_control_provider

import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

class BatchCommandItems(
    private val channel: UbiChannel,
    private val optionsProviderState: State<UbiOptionsProviderState>,
    private val promptProviderState: State<UbiPromptProviderState>,
    private val context: Context,
    private val errorMessage: MutableState<String>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The row count comes from commands.value each time the content is built. The flag is
        // false only for the last index: with 3 commands, indexes 0 and 1 get true and index 2
        // gets false.
        lazyColumn.items(commands.value.size) { index ->
            BuildOptionRow(
                context,
                errorMessage,
                index,
                channel,
                index != commands.value.size - 1,
                optionsProviderState.value,
                promptProviderState.value
            )
        }
    }
}
