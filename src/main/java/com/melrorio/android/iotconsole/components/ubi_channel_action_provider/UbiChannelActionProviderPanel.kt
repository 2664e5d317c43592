/*
 * Shows a bottom-anchored dialog where the user picks a channel and one of its supported commands,
 * then submits the choice. The panel keeps its selection in remembered MutableStates and hands
 * them to loadChannelRows when it opens and to UbiChannelActionProviderDisposable when it closes.
 * Channel rows, the error text and reloadCounter live in file-level state, so every open panel
 * reads the same values. Picking a row goes through selectedChannelRowOnChange, which refreshes
 * the command options, and submitting goes through goAhead, which checks the selection before
 * calling onSubmit.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import android.content.Context
import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.v2.supportedCommands
import com.melrorio.android.iotconsole.entities.local.UbiActionCommand
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPickerOption
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.error.errorDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Composable
fun UbiChannelActionProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    onSubmit: (UbiChannelActionProviderData) -> Unit,
    initData: UbiChannelActionProviderData
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Both flows are file-level, so these values are shared by every instance of the panel rather
    // than owned by this call.
    val channelRows = channelRowsFlow.collectAsState()
    val errorMessage = errorMessageFlow.collectAsState()

    // Starts as null, and the list is not drawn until something sets it;
    // selectedChannelRowOnChange and goAhead both use !! on it, so they must not run before then.
    val data = remember {
        mutableStateOf<UbiChannelActionProviderData?>(null)
    }

    val selectedChannelRow = remember { mutableStateOf<ChannelRow>(ChannelRow.empty(context)) }
    val supportedCommands = remember { mutableStateOf<List<UbiActionCommandPickerOption>>(listOf()) }

    val animateTrigger = remember { mutableStateOf(false) }
    // The remember key is the MutableState object, which stays the same across recompositions, so
    // this block is built once; LaunchedEffect(Unit) then runs it a single time and flips
    // animateTrigger once.
    val animateEffect: suspend CoroutineScope.() -> Unit = remember(animateTrigger) {
        return@remember {
            launch {
                animateTrigger.value = !animateTrigger.value
            }
        }
    }
    LaunchedEffect(Unit, block = animateEffect)

    // Keyed on Unit, so loading starts once when the panel enters composition. The counter is
    // bumped right away, while the launched load may still be running, so the data null check
    // below still keeps the placeholder up until the load sets it.
    DisposableEffect(Unit) {
        scope.launch(Dispatchers.Main) {
            loadChannelRows(data, initData, selectedChannelRow, context, supportedCommands)
        }
        reloadCounter.value += 1
        onDispose {
            // The same state holders given to the loader go to the disposer when the panel leaves
            // composition.
            UbiChannelActionProviderDisposable(data, selectedChannelRow, context, supportedCommands).dispose()
        }
    }

    // Separate from scope, which is passed into the content and the loader.
    val animScope = rememberCoroutineScope()
    Dialog(
        onDismissRequest = { onClickDismissWithAnim(animScope, onClickDismiss) },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {
        // The cast only holds when this content is hosted in a dialog window; BOTTOM gravity then
        // pins the panel to the bottom edge of the screen.
        val dialogWindowProvider = LocalView.current.parent as DialogWindowProvider
        dialogWindowProvider.window.setGravity(Gravity.BOTTOM)
        val screenHeightDp = LocalConfiguration.current.screenHeightDp
        // For example, a 800 dp tall screen gives 640 dp; toInt truncates any fraction.
        val panelMaxHeight = (screenHeightDp * 0.8).toInt() // 80% height
        val panelModifier = Modifier
            .fillMaxWidth()
            .background(
                color = MaterialTheme.colors.background,
                shape = RoundedCornerShape(
                    topStart = 16.dp,
                    topEnd = 16.dp
                )
            )
            .height(panelMaxHeight.dp)
        Column(
            modifier = panelModifier,
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.fillMaxSize()
            ) {
                // The remembered wrapper is rebuilt only when onClickDismiss changes, so
                // recompositions pass the divider the same lambda.
                UbiRoundDivider(
                    mode = UbiRoundDividerMode.WithTitle,
                    title = { UbiChannelActionProviderDismissRow(onClickDismiss, animScope) },
                    onClickDismiss = remember(onClickDismiss) { { onClickDismiss() } }
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both conditions must hold: the loader has filled data, and reloadCounter has
                    // been bumped at least once.
                    if (data.value == null || reloadCounter.value == 0) {
                        UbiLoadingPlaceHolderView()
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The content call returns an extension function on the list scope,
                            // which is applied here to add the items.
                            UbiChannelActionProviderPanelContent(
                                selectedChannelRow,
                                supportedCommands,
                                data,
                                context,
                                channelRows,
                                scope,
                                errorMessage,
                                onSubmit
                            ).invoke(this)
                        }
                    }
                }
            }
        }
    }

}

/**
 * Writable flows are internal so other code in the module can update them; the read-only views
 * stay private to this file.
 */
internal val _channelRows = MutableStateFlow<List<ChannelRow>>(listOf())
private val channelRowsFlow = _channelRows.asStateFlow()

/**
 * An empty string means no error; goAhead clears it back to empty on a valid submit.
 */
internal val _errorMessage = MutableStateFlow("")
private val errorMessageFlow = _errorMessage.asStateFlow()

// incremented each time the panel is shown; the list is only rendered once it is non-zero
internal var reloadCounter= mutableStateOf(0)

/**
 * Rows without a channel are ignored. Otherwise the channel id is stored and the picker options
 * are rebuilt from that channel's supported commands. The current command is kept if the new
 * channel still supports it; if not, or if it was Empty, the first option is chosen, or Empty when
 * the channel has none. For example, a previous command X with new options [A, B] becomes A.
 */
internal fun selectedChannelRowOnChange(
    data: MutableState<UbiChannelActionProviderData?>,
    supportedCommands: MutableState<List<UbiActionCommandPickerOption>>,
    context: Context,
    thisChannelRow: ChannelRow
) {
    // NOTE: ChannelRow may not have associated channel, perform empty check is a must
    thisChannelRow.channel ?: return

    data.value!!.selectedChannelId = thisChannelRow.channel!!.channelId
    supportedCommands.value = thisChannelRow.channel!!
        .supportedCommands(context)
        .map {
            UbiActionCommandPickerOption(it, context, UbiActionCommandPickerOption.getKey(it))
        }

    val commandLookup = supportedCommands.value.find { it.ubiActionCommand == data.value!!.selectedCommand }
    val newDefault = supportedCommands.value.firstOrNull()
    if (data.value!!.selectedCommand == UbiActionCommand.Empty || commandLookup == null) {
        if (newDefault != null) {
            data.value!!.selectedCommand = newDefault.ubiActionCommand
        } else {
            data.value!!.selectedCommand = UbiActionCommand.Empty
        }
    }
}

/**
 * Runs the action inside a coroutine started in the given scope instead of calling it directly;
 * the returned Deferred is not kept.
 */
internal fun onClickDismissWithAnim(
    scope: CoroutineScope,
    action: () -> Unit
) {
    scope.async {
        action()
    }
}

/**
 * The channel is checked first and then the command, and both failures set the same InvalidInput
 * text and return without calling the callback. The callback gets the live data object, not a
 * copy.
 */
internal fun goAhead(
    selectedChannelRow: MutableState<ChannelRow>,
    data: MutableState<UbiChannelActionProviderData?>,
    callback: (UbiChannelActionProviderData) -> Unit,
    context: Context
) {
    if (selectedChannelRow.value.channel == null) {
        _errorMessage.value = UbiError.InvalidInput.errorDescription(context)
        return
    }
    if (data.value!!.selectedCommand == UbiActionCommand.Empty) {
        _errorMessage.value = UbiError.InvalidInput.errorDescription(context)
        return
    }
    // Cleared before the callback so an earlier error is not left on screen after a valid submit.
    _errorMessage.value = ""
    callback(data.value!!)
}
