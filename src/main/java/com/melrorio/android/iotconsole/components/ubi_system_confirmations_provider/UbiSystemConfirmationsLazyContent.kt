/*
 * Builds the rows of a lazy confirmation list and turns taps into results on a shared provider
 * state. UbiSystemConfirmationsLazyContent serves as a lazy list's content lambda: each time it
 * runs, it reads the title and option states, adds a title item unless the title equals the empty
 * string, then adds one centered, clickable row per option. Option clicks go through LaunchSubmit
 * with the same animateScope and providerState that the cancel action uses to emit Result.Cancel
 * on providerState.result.
 */
package com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Fills the confirmation list: an optional title row, then one clickable row per option. */
internal class UbiSystemConfirmationsLazyContent(
    private val titleDelegate: State<Any>,
    private val optionsDelegate: State<List<UbiSystemConfirmationsProviderState.Option>>,
    private val animateScope: CoroutineScope,
    private val providerState: UbiSystemConfirmationsProviderState,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The title is compared by equality with the empty string, so only an empty String skips
        // the title item; any other value, an Int included, adds it.
        when (titleDelegate.value) {
            "" -> {}
            else -> {
                lazyColumn.item {
                    TitleItem(titleDelegate)
                }
            }
        }
        optionsDelegate.value.let { options ->
            lazyColumn.itemsIndexed(
                items = options
            ) { index, option ->
                val interactionSource = remember { MutableInteractionSource() }
                // The interaction source is remembered per item so it survives recomposition, and
                // with indication set to null a tap shows no visual feedback.
                Row(
                    modifier = Modifier
                        .padding(horizontal = 12.dp, vertical = 16.dp)
                        .fillMaxWidth()
                        .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = LaunchSubmit(animateScope, providerState, option)),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // An Int label is read as a string resource id; any other label is cast to
                    // String, and if the cast throws, as for a null label or another type, the row
                    // shows empty text.
                    Text(
                        text = when (val label = option.label) {
                            is Int -> {
                                stringResource(label)
                            }
                            else -> {
                                try {
                                    label as String
                                } catch (e: Exception) {
                                    ""
                                }
                            }
                        },
                        color = colorResource(id = R.color.melroRioPrimaryColor)
                    )
                }
                // Draws a divider under every row but the last, checked against the current
                // options state: with three options, rows 0 and 1 get one and row 2, the
                // lastIndex, does not.
                if (index != optionsDelegate.value.lastIndex) {
                    Divider()
                }
            }
        }
    }
}

/** Emits a cancel result from the animation scope. */
internal class UbiSystemConfirmationsCancelAction(
    private val animateScope: CoroutineScope,
    private val providerState: UbiSystemConfirmationsProviderState,
) : () -> Unit {
    override fun invoke() {
        // emit is a suspending call, so it runs in a launched coroutine and invoke returns without
        // waiting for the emission.
        animateScope.launch {
            providerState.result.emit(UbiSystemConfirmationsProviderState.Result.Cancel)
        }
    }
}
