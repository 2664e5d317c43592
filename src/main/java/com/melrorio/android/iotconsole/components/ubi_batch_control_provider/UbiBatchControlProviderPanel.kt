/*
 * Shows a bottom-sheet dialog where the user edits a list of task commands one row at a time, then
 * passes the list back through onSubmit. The list and a reload counter live in file-level state:
 * the panel seeds them from initCommands, the row handlers change the command objects in place,
 * and each change bumps the counter so the rows are rebuilt. Tapping a row suspends on an options
 * or prompt provider that the panel itself hosts, and failures become a message shown under the
 * rows. Because the state is file-level, every open panel shares the same commands and counter.
 */
package com.melrorio.android.iotconsole.components.ubi_batch_control_provider

import android.content.Context
import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.ubi_input.UbiLabelValueRow
import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderPanelOption
import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderState
import com.melrorio.android.iotconsole.components.ubi_options_provider.UbiOptionsProviderModifier
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode
import com.melrorio.android.iotconsole.entities.local.UbiTaskCommand
import com.melrorio.android.iotconsole.extensions.computedTimeLabelOfDeciSeconds
import com.melrorio.android.iotconsole.extensions.string
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Composable
fun UbiBatchControlProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    title: String,
    channel: UbiChannel,
    initCommands: List<UbiTaskCommand>,
    onSubmit: (List<UbiTaskCommand>) -> Unit,
){
    val context = LocalContext.current

    // Both flows are private and never get a new value in this file, so these always collect the
    // single provider instances created when the file loads.
    val optionsProviderState by ubiOptionsProviderState.collectAsState()
    val promptProviderState by ubiPromptProviderState.collectAsState()

    // Starts false so AnimatedVisibility has a false-to-true change to animate once the effect
    // below sets it.
    val animateTrigger = remember { mutableStateOf(false) }
    // Empty means no error; any non-empty text is shown in red under the rows.
    val errorMessage = remember { mutableStateOf("") }

    // Runs once per time the panel enters composition and puts initCommands into the shared state.
    // This is the same list reference, so later in-place edits change the caller's command objects
    // too.
    LaunchedEffect(Unit) {
        launch {
            commands.value = initCommands
            animateTrigger.value = true
        }
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    val coroutineScope = rememberCoroutineScope()
    // Back press and outside taps both go through onDismissRequest; outside taps only do so when
    // dismissOnClickOutside is true.
    Dialog(
        onDismissRequest = { onClickDismissWithAnim( coroutineScope, onClickDismiss ) },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            dismissOnBackPress = true,
        )
    ) {

        // The dialog's view parent is cast to DialogWindowProvider to reach the platform window,
        // so the sheet is pinned to the bottom of the screen and not centred.
        val view = LocalView.current
        ((view.parent as DialogWindowProvider).window).apply {
            setGravity(Gravity.BOTTOM)
        }

        // For example, a screen height of 800 dp gives 640 dp, and toInt drops any fraction. With
        // Arrangement.Bottom, the content sits at the bottom of that area.
        val height = ( LocalConfiguration.current.screenHeightDp * 0.8 ).toInt()

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colors.background,
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
                .height(height.dp)
                ,
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,
        ) {
            // The slide takes 300 ms and the fade-in takes 800 ms, so the content is still fading
            // in after it has finished sliding up from its full height below.
            AnimatedVisibility(
                visible = animateTrigger.value,
                enter = slideInVertically(
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FastOutLinearInEasing
                    ),
                    initialOffsetY = { fullHeight -> fullHeight }
                ) + fadeIn(
                    tween(
                        durationMillis = (300+500),
                    )
                ),
                exit = slideOutVertically(
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FastOutLinearInEasing
                    ),
                    targetOffsetY = { fullHeight -> fullHeight }
                ) + fadeOut(
                    tween(
                        durationMillis = 300,
                    )
                )
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The title bar gets the plain onClickDismiss, not the coroutine wrapper used
                    // for onDismissRequest.
                    TitleBar(
                        onClickDismiss = onClickDismiss,
                        title = title,
                    )

                    // Rows are rebuilt whenever a command is edited
                    key( reloadCounter.value ) {
                        // Only the index is used, because each row reads its command from the
                        // shared list by position. That makes the order of the list the order of
                        // the rows.
                        commands.value.forEachIndexed { position, _ ->
                            BuildOptionRow(
                                context = context,
                                errorMessage = errorMessage,
                                position = position,
                                channel = channel,
                                optionsProviderState = optionsProviderState,
                                promptProviderState = promptProviderState,
                            )
                        }
                    }

                    if( errorMessage.value.isNotEmpty() ){
                        Text(
                            text = errorMessage.value,
                            color = MaterialTheme.colors.error,
                        )
                    }

                    // Submits whatever the shared list holds right now, including edits that were
                    // only partly made before an error.
                    Button(
                        onClick = { goAhead( onSubmit ) }
                    ) {
                        Text( text = stringResource( R.string.Submit ) )
                    }
                }
            }
        }
        // The action and duration rows open these providers, so the panel hosts them.
        UbiOptionsProviderModifier(optionsProviderState)
        // These are placed after the sheet's Column and inside the Dialog, so when a row handler
        // opens one it draws above the panel.
        UbiPromptProvider(promptProviderState)
    }
}

/**
 * Lets the user choose a new action for the command at position and resets that command's duration
 * to match. Cancelling returns with no change and no message. An error of another kind replaces
 * errorMessage.
 */
internal suspend fun onClickAction(
    context: Context,
    errorMessage: MutableState<String>,
    position : Int,
    channel: UbiChannel,
    optionsProviderState: UbiOptionsProviderState,
) {
    try{

        // The product id read from the channel's QR code picks which actions are offered. Each
        // option keeps the Action itself in raw so it can be read back after the choice.
        val options = UbiTaskCommand.Action.allOf( channel.qrcode.productId( context ) )
            .map {
                UbiOptionsProviderPanelOption(
                    label = it.label( context ),
                    raw = it,
                )
            }

        // Suspends until the options provider returns a result.
        val openResult = optionsProviderState.open(
            title = context.getString( R.string.BatchControl_Action ),
            options = options
        )

        // Any result that is not a Submit counts as a cancel. It goes through the catch below,
        // which returns quietly.
        if( openResult !is UbiOptionsProviderState.Result.Submit ) {
            throw UbiError.UserCancelled
        }

        // If raw is not an Action, the function returns with no edit and no error message.
        val action = openResult.result.raw as? UbiTaskCommand.Action?
            ?: return

        // The port is saved before the edits and assigned back after them, so the row keeps its
        // port label.
        val currentPort = commands.value[position].s_port

        // Update data; duration actions start with a default duration
        commands.value[position].action = action
        // Picking ToggleOn_Duration or ToggleOff_Duration sets f_time to 10. Every other action
        // sets 0, so an earlier duration is dropped when the action changes.
        commands.value[position].f_time = if ( action == UbiTaskCommand.Action.ToggleOn_Duration ||
            action == UbiTaskCommand.Action.ToggleOff_Duration )
                10
            else 0
        commands.value[position].s_port = currentPort

        // Reload page, only by reloadCounter
        reloadCounter.value ++
        return

    }catch (error: Exception){
        // Checked first so a cancel never reaches the error text.
        if( error == UbiError.UserCancelled ){
            return
        }

        // UbiError instances supply a localized message. Any other exception shows its raw
        // message, which is the text "null" when there is none.
        when( error ){
            is UbiError -> { errorMessage.value = error.message( context ) }
            else -> {  errorMessage.value = error.message.toString() }
        }
    }
}


/**
 * Asks for a new duration for the command at position and writes it only when the value parses as
 * an Int and the candidate command passes isValid. For example, "abc" and "99999999999" both fail
 * toInt and become InvalidInput.
 */
internal suspend fun onClickDuration(
    errorMessage: MutableState<String>,
    context: Context,
    position : Int,
    promptProviderState: UbiPromptProviderState,
) {
    try{

        // The prompt starts with the current f_time as text, so submitting without editing keeps
        // the same value if it is still valid.
        val promptResult = promptProviderState.open(
            type = PromptType.Number,
            title = context.getString( R.string.BatchControl_Action_Duration ),
            message = context.getString( R.string.BatchControl_Action_Duration_Description ),
            initValue = commands.value[position].f_time.string,
            placeholder = context.getString( R.string.Input_Placeholder ),
            submitButtonLabel = context.getString( R.string.Submit ),
        )

        if( promptResult !is UbiPromptProviderState.Result.Submit ) {
            throw UbiError.UserCancelled
        }

        // Validation
        val value = try {
            promptResult.result.toInt()
        } catch ( e: Exception ) {
            throw UbiError.InvalidInput
        }

        // The checks run on a new command, so a rejected value never touches the shared list.
        val command = UbiTaskCommand(
            action = commands.value[position].action,
            f_time = value,
            s_port = commands.value[position].s_port,
        )
        if( !command.isValid() ){
            throw UbiError.InvalidInput
        }

        // Update UI first
        errorMessage.value =  ""

        // Update data
        commands.value[position].action = command.action
        // The fields are copied onto the existing object and the object is not replaced. This is
        // why the list reference stays the same and the reloadCounter bump is needed to redraw the
        // rows.
        commands.value[position].f_time = command.f_time
        commands.value[position].s_port = command.s_port

        // Reload page, only by reloadCounter
        reloadCounter.value ++
        return

    }catch (error: Exception){
        if( error == UbiError.UserCancelled ){
            return
        }

        when( error ){
            is UbiError -> { errorMessage.value = error.message( context ) }
            else -> {  errorMessage.value = error.message.toString() }
        }
    }
}

/**
 * Private and never given a new value, so the panel always works with these first instances.
 */
private val ubiOptionsProviderStateFlow: MutableStateFlow<UbiOptionsProviderState> = MutableStateFlow(UbiOptionsProviderState())
private val ubiOptionsProviderState: StateFlow<UbiOptionsProviderState> = ubiOptionsProviderStateFlow.asStateFlow()
private val ubiPromptProviderStateFlow: MutableStateFlow<UbiPromptProviderState> = MutableStateFlow(UbiPromptProviderState())
private val ubiPromptProviderState: StateFlow<UbiPromptProviderState> = ubiPromptProviderStateFlow.asStateFlow()

/**
 * Shared by every panel instance. It is set on open and changed by the row handlers through index
 * access, with no bounds checks beyond the list's own.
 */
internal var commands = mutableStateOf(emptyList<UbiTaskCommand>())
/**
 * Only ever incremented. Its value keys the row block in the panel, so each increment throws away
 * and rebuilds all rows.
 */
internal var reloadCounter = mutableStateOf(0)

/**
 * Draws one command as an action row and, when the command requires a duration, a duration row
 * below it. Taps launch the handlers in this row's composition scope.
 */
@Composable
private fun RowItem(
    context: Context,
    errorMessage: MutableState<String>,
    position : Int,
    channel: UbiChannel,
    canEdit: Boolean,
    optionsProviderState: UbiOptionsProviderState,
    promptProviderState: UbiPromptProviderState,
){
    val coroutineScope = rememberCoroutineScope()

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The action row stays tappable when editing is off if the command requires a duration.
        UbiLabelValueRow(
            label = commands.value[position].s_port.label( context ),
            value = commands.value[position].action.label( context ),
            actionEnabled = canEdit || commands.value[position].requireDuration,
        ) {
            coroutineScope.launch {
                onClickAction(
                    context = context,
                    errorMessage = errorMessage,
                    position = position,
                    channel = channel,
                    optionsProviderState = optionsProviderState,
                )
            }
        }
        if( commands.value[position].requireDuration ){
            // f_time is passed through computedTimeLabelOfDeciSeconds for display, and this row is
            // only tappable when canEdit is true.
            UbiLabelValueRow(
                label = stringResource( R.string.BatchControl_Action_Duration ),
                value = commands.value[position].f_time.computedTimeLabelOfDeciSeconds( context ),
                description = R.string.BatchControl_Action_Duration_Description,
                actionEnabled = canEdit,
            ) {
                coroutineScope.launch {
                    onClickDuration(
                        errorMessage = errorMessage,
                        context = context,
                        position = position,
                        promptProviderState = promptProviderState,
                    )
                }
            }
        }
    }
}

/**
 * Passes its arguments straight to RowItem, with canEdit defaulting to true. With that default,
 * both rows are always tappable.
 */
@Composable
internal fun BuildOptionRow(
    context: Context,
    errorMessage: MutableState<String>,
    position : Int,
    channel: UbiChannel,
    canEdit: Boolean = true,
    optionsProviderState: UbiOptionsProviderState,
    promptProviderState: UbiPromptProviderState,
){

    RowItem(context, errorMessage, position, channel, canEdit, optionsProviderState, promptProviderState )

}

/**
 * Draws the title inside a UbiRoundDivider that also gets onClickDismiss. A tap anywhere on the
 * coloured title row dismisses as well.
 */
@Composable
internal fun TitleBar(
    onClickDismiss: () -> Unit,
    title: String,
) {

    UbiRoundDivider(
        mode = UbiRoundDividerMode.WithTitle,
        onClickDismiss = onClickDismiss,
        title = {
            Row (
                modifier = Modifier
                    .fillMaxWidth()
                    .background( colorResource( R.color.melroRioPrimaryColor ) )
                    .padding( 8.dp )
                    .pointerInput(Unit) {
                        // Detection is keyed on Unit, so it keeps the onClickDismiss captured when
                        // the gesture block first starts.
                        detectTapGestures(
                            onTap = {
                                onClickDismiss()
                            }
                        )
                    }
                ,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colors.primaryVariant,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        },
    )
}

/**
 * Runs onClickDismiss in a coroutine on the panel's composition scope and drops the returned
 * Deferred. It plays no animation of its own.
 */
private fun onClickDismissWithAnim (
    coroutineScope: CoroutineScope,
    onClickDismiss: () -> Unit,
){
    coroutineScope.async {
        onClickDismiss()
    }
}

internal fun goAhead(
    onSubmit: (List<UbiTaskCommand>) -> Unit,
){
    // The caller gets the live shared list, whose elements are the edited objects that came from
    // initCommands, not copies.
    onSubmit( commands.value )
}
