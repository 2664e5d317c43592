/*
 * Presents a bottom-anchored dialog where the user picks channels from a searchable list, one at a
 * time in Single mode or several in Multiple mode, and hands them to onSubmit. On first
 * composition two coroutines start: one drives animateTrigger and one loads rows from initChannels
 * into channelRows, also receiving the selected list and the filter. A second effect derives
 * channelRowsFiltered from channelRows and the search text, and the list renders that. Row taps
 * toggle entries in selected, and the title bar's OK button passes selected through goAhead and
 * valid before onSubmit sees it.
 */
package com.melrorio.android.iotconsole.components.ubi_channels_provider

import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

@Composable
fun UbiChannelsProviderPanel(
    mode: UbiChannelsProviderPanelMode,
    title: String,
    message: String,
    initChannels: List<UbiChannel>,
    filter: (UbiChannel) -> Boolean,
    onSubmit: (List<UbiChannel>) -> Unit,
    okButtonText: String,
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Coroutine scope tied to this composable; the OK button and dismissal launch their work here,
    // so it is cancelled when the panel leaves composition.
    val scope = rememberCoroutineScope()
    val lazyListState = rememberLazyListState()

    val animateTrigger = remember { mutableStateOf(false) }

    // Null means the rows are not loaded yet, which the list area shows as a loading placeholder
    // rather than as an empty result.
    val channelRows = remember { mutableStateOf<List<ChannelRow>?>(null) }
    val channelRowsFiltered = remember { mutableStateOf<List<ChannelRow>?>(null) }

    val searchText = remember { mutableStateOf("") }
    // A snapshot state list, so adding or removing a row recomposes the rows that read
    // selected.contains and updates their highlight.
    val selected = remember { mutableStateListOf<ChannelRow>()  }

    // Keyed on Unit, so it runs once when the panel enters composition; the two launches run
    // concurrently in the effect's scope.
    LaunchedEffect(Unit) {
        launch { startAnimation(animateTrigger) }
        launch { loadChannelRows(initChannels, selected, mode, context, filter, channelRows) }
    }

    // Keyed on both the query and the loaded rows, so the filtered list is recomputed when the
    // user types and again when loading finishes.
    LaunchedEffect(searchText.value, channelRows.value) {
        channelRowsFiltered.value = if (searchText.value.isEmpty()) {
            channelRows.value
        } else {
            // Case-insensitive substring match on the channel name or productId; a null productId
            // never matches. For example, "lab" matches a channel named "Lab Sensor". If
            // channelRows is still null, the result stays null and the placeholder remains.
            val filtered = channelRows.value?.filter {
                val compareLowercase = searchText.value.lowercase()
                it.channel.name.lowercase().contains(compareLowercase)
                        || (it.channel.productId?.lowercase()?.contains(compareLowercase) == true)
            }
            filtered
        }
    }

    // usePlatformDefaultWidth = false lets the column span the full window width, and back press
    // or, when allowed, an outside tap goes through onClickDismissWithAnim.
    Dialog(
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        ),
        onDismissRequest = { onClickDismissWithAnim(scope, onClickDismiss) }
    ) {
        // Place the dialog window at the bottom of the screen
        (LocalView.current.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)
        val configuration = LocalConfiguration.current
        val screenHeight = configuration.screenHeightDp
        // The sheet is 80% of the screen height, truncated to whole dp; a screen 800 dp tall gives
        // a 640 dp panel.
        val wholeColumnHeight = (screenHeight.times(0.8)).toInt()

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colors.background,
                    shape = RoundedCornerShape(16.dp, 16.dp, 0.dp, 0.dp)
                )
                .height(wholeColumnHeight.dp),
            verticalArrangement = Arrangement.Bottom
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
            ) {
                TitleBar(onClickDismiss, title, scope, selected, onSubmit, mode, okButtonText)
                Spacer(modifier = Modifier.height(8.dp))
                // An empty message hides the message row entirely instead of leaving a blank line.
                if (message != "") {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        androidx.compose.material.Text(message)
                    }
                }

                UbiTextField(
                    text = searchText.value,
                    placeholder = context.getString(R.string.Search),
                    onValueChange = { searchText.value = it },
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The three states are distinguished as null meaning still loading, an empty
                    // list meaning no rows or no search match, and anything else being shown.
                    if (channelRowsFiltered.value == null) {
                        UbiLoadingPlaceHolderView()
                    } else {
                        if (channelRowsFiltered.value.isNullOrEmpty()) {
                            UbiEmptyDataView()
                        } else {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = lazyListState,
                            ) {
                                // The non-null assertion relies on the null and empty checks
                                // above.
                                items(channelRowsFiltered.value!!) { channelRow ->
                                    BuildChannelRow(
                                        channelRow,
                                        selected.contains(channelRow)
                                    ) {
                                        // Tapping a selected row deselects it in both modes.
                                        if (selected.contains(it)) {
                                            selected.remove(it)
                                        } else {
                                            // Only one channel may be selected in single mode
                                            if (mode == UbiChannelsProviderPanelMode.Single) {
                                                selected.clear()
                                            }
                                            selected.add(it)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Runs onClickDismiss inside a coroutine on the given scope and discards the returned Deferred, so
 * the call returns before the callback has run.
 */
private fun onClickDismissWithAnim(scope: CoroutineScope, onClickDismiss: () -> Unit) {
    scope.async {
        onClickDismiss()
    }
}

/**
 * Single mode accepts exactly one selected row, while Multiple accepts any count, including zero.
 * For example, Single with zero or two rows returns false.
 */
private fun valid(mode: UbiChannelsProviderPanelMode, channelRows: List<ChannelRow>): Boolean {
    return when {
        mode == UbiChannelsProviderPanelMode.Single && channelRows.size == 1 -> true
        mode == UbiChannelsProviderPanelMode.Multiple -> true
        else -> false
    }
}

/**
 * Copies the channels out of the selected rows in selection order into a new list and passes it to
 * onSubmit; when valid rejects the selection, nothing is submitted and the panel stays as it is.
 */
internal fun goAhead(
    selected: MutableList<ChannelRow>,
    onSubmit: (List<UbiChannel>) -> Unit,
    mode: UbiChannelsProviderPanelMode
) {
    if (valid(mode, selected)) {
        val channels = ArrayList<UbiChannel>()
        selected.forEach {
            channels.add(it.channel)
        }
        onSubmit(channels)
    }
}

/**
 * Builds the header inside UbiRoundDivider, passing it the title row content and a lambda that
 * calls onClickDismiss.
 */
@Composable
private fun TitleBar(
    onClickDismiss: () -> Unit,
    title: String,
    scope: CoroutineScope,
    selected: MutableList<ChannelRow>,
    onSubmit: (List<UbiChannel>) -> Unit,
    mode: UbiChannelsProviderPanelMode,
    okButtonText: String
) {
    UbiRoundDivider(UbiRoundDividerMode.WithTitle, {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.melroRioPrimaryColor))
                .padding(horizontal = 8.dp)
                // Tapping the title bar dismisses the panel
                .pointerInput(Unit) { detectTapGestures { onClickDismiss() } },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            androidx.compose.material.Text(
                title,
                color = MaterialTheme.colors.primaryVariant,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The weighted spacer pushes the OK button to the trailing edge, and the ellipsis
            // above keeps a long title to one line.
            Spacer(modifier = Modifier.weight(1f))

            // Submission runs in a coroutine on the panel's scope; this button does not dismiss
            // the panel itself.
            TextButton(onClick = { scope.launch { goAhead(selected, onSubmit, mode) } }) {
                TitleBarOkButtonText(okButtonText)
            }
        }
    }, { onClickDismiss() })
}

/**
 * Draws one selectable list row showing the channel's computedLabel, with a translucent blue tint
 * and a green check icon while isSelected is true; the tap is reported with the row itself so the
 * caller decides how the selection changes.
 */
@Composable
fun BuildChannelRow(
    channelRow: ChannelRow,
    isSelected: Boolean,
    onClickChannelRow: (ChannelRow) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClickChannelRow(channelRow) }
            .background(if (isSelected) colorResource(id = R.color.melroRioBlueColor).copy(alpha = 0.2f) else Color.Transparent)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weight gives the label all remaining width, so the check icon stays at the end of
        // the row.
        androidx.compose.material.Text(channelRow.channel.computedLabel, modifier = Modifier.weight(1f))

        if (isSelected) {
            Icon(
                painterResource(id = R.drawable.checkmark_circle_fill),
                modifier = Modifier.size(15.dp),
                tint = colorResource(id = R.color.melroRioGreenColor),
                contentDescription = null
            )
        }
    }
}
