/*
 * Renders a channel's trigger log page in Jetpack Compose. The screen composable gets a view model
 * keyed by the "id" argument, reads the channel and its logs from that model's UI state, and lays
 * them out in a Scaffold. The Scaffold holds a navigation bar, a pull-to-refresh body that reloads
 * through the model, and a footer note. BuildRowTrigger draws each log entry as a card with a
 * label, a group of action result icons drawn by BuildActionIcon, the trigger condition or trigger
 * id, and the creation time in the channel's time zone. Tapping a trigger condition or an action
 * icon launches a snack in a coroutine scoped to that composable.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedTimezone
import com.melrorio.android.iotconsole.entities.log.ActionResult
import com.melrorio.android.iotconsole.entities.log.UbiChannelTriggerLog
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionType
import com.melrorio.android.iotconsole.extensions.ubiFormat
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.PageHelper
import kotlinx.coroutines.launch
import com.melrorio.android.iotconsole.R

/**
 * The default model is looked up with the "id" argument as its key. Each id therefore gets its own
 * view model instance in the same store owner, and recompositions with the same id reuse the
 * existing instance.
 */
@Composable
fun UbiChannelTriggerLogsView(
    context: Context,
    arguments: Bundle?,
    onNavigateBack: () -> Unit,
    model: UbiChannelTriggerLogsViewModel = viewModel(
        key = arguments?.getString("id"),
        factory = object : ViewModelProvider.Factory {
            // The cast to T cannot be checked at runtime because T is erased. It holds as long as
            // this factory is only asked for UbiChannelTriggerLogsViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(
                modelClass: Class<T>
            ): T {
                // This runs only when no model exists yet under the key. The id passed in is null
                // when arguments are null or carry no "id" string.
                return UbiChannelTriggerLogsViewModel(context, arguments?.getString("id")) as T
            }
        },
    ),
) {
    // computed properties
    val state = model.uiState()
    // channel and logs are read from the same state value, so the list content below receives them
    // as a matching pair.
    val channel = state.value.channel
    // logs is nullable, and the bottom bar treats null the same as an empty list.
    val logs = state.value.logs

    Scaffold(
        scaffoldState = rememberScaffoldState(),
        topBar = {
            UbiNavigationBar(
                title = context.getString(R.string.Logs_Trigger),
                onNavigateBack = onNavigateBack,
                ubiHelpButton = {
                    UbiChannelTriggerLogsHelpButton(context)
                },
            )
        },
        bottomBar = {
            if (!logs.isNullOrEmpty()) {
                // The max-count note is shown only when there is at least one log.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp)
                        .padding(top = 10.dp, bottom = 30.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(id = R.string.Logs_Trigger_MaxCount),
                        color = colorResource(id = R.color.melroRioMutedColor),
                        textAlign = TextAlign.Center,
                        style = TextStyle(fontSize = 12.sp),
                    )
                }
            }
        },
        content = { innerPaddings: PaddingValues ->
            PageHelper.BuildPullRefreshBox(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPaddings),
                onRefresh = { reloadLogs(model, context) }
            ) {
                // Loading placeholder until channel and logs are loaded, then the rows or the
                // empty view.
                UbiChannelTriggerLogsListContent(channel, logs).Content()
            }
        },
    )
}

/**
 * Draws one log card. Times are converted with the channel's computed time zone, not the device's,
 * so the same log shows the same clock time on any phone. A missing createdAt shows as an empty
 * string.
 */
@Composable
fun BuildRowTrigger(channel: UbiChannel, log: UbiChannelTriggerLog) {
    // Despite its name, this value is only used as padding: 12.dp for the card's horizontal
    // margin, the header row and the divider inset. The card corners use 8.dp.
    val radius = 12f
    // This scope is tied to this row's composition, so snack coroutines launched from it are
    // cancelled when the row leaves composition.
    val coroutine = rememberCoroutineScope()
    val timezone = channel.computedTimezone.toTimeZone()

    // computed properties
    val time = log.createdAt?.ubiFormat(timezone = timezone) ?: ""

    // Padding is applied before background, so the 10.dp vertical gap between cards lies outside
    // the rounded background.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = radius.dp, vertical = 10.dp)
            .background(
                color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                shape = RoundedCornerShape(8.dp)
            )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(radius.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = log.computedLabel,
            )
            // The weighted spacer takes all free width, which pushes the icon group to the
            // trailing edge after the label.
            Spacer(modifier = Modifier.weight(1f))
            Row (
                verticalAlignment = Alignment.Top
            ) {
                // action icons ordered by the raw value of their action type
                log.log.toSortedMap(compareBy { it.rawValue }).forEach { (key, value) ->
                    BuildActionIcon(actionType = key, actionResult = value)
                }
            }
        }
        Divider(
            modifier = Modifier.padding(horizontal = radius.dp),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f)
            ) {
                // With a trigger field, the condition text is tappable and shows a trigger snack.
                // Otherwise a plain, non-clickable "#" plus the id is shown; for example,
                // triggerId 42 displays "#42".
                if (log.hasTriggerField) {
                    Box(
                        modifier = Modifier.clickable {
                            coroutine.launch { showTriggerSnack(log) }
                        }
                    ) {
                        Text(
                            text = log.computedTriggerCondition,
                            color = colorResource(id = R.color.melroRioMutedColor),
                            style = TextStyle(fontSize = 12.sp),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                } else {
                    Text(
                        text = "#${log.triggerId}",
                        color = colorResource(id = R.color.melroRioMutedColor),
                        style = TextStyle(fontSize = 12.sp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // This is an empty gap. Unweighted children are measured first, then the remaining
            // width is split 1 : 0.1. With 220.dp left after the time text, the trigger text gets
            // 200.dp and this gap gets 20.dp.
            Row(modifier = Modifier.weight(.1f)) { }
            // The time is measured at its natural width, so it is never ellipsized. Only the
            // trigger text on the left shrinks when space runs short.
            Row(
                modifier = Modifier.wrapContentWidth()
            ) {
                Text(
                    text = time,
                    color = colorResource(id = R.color.melroRioMutedColor),
                    style = TextStyle(fontSize = 12.sp),
                )
            }
        }
    }
}

/**
 * Draws one tappable icon for an action type, tinted by whether that action succeeded.
 */
@Composable
fun BuildActionIcon(actionType: UbiChannelRuleActionType, actionResult: ActionResult) {
    // environment
    val context = LocalContext.current

    // computed properties
    val icon = actionType.icon
    // A successful result is tinted green, and any other result is tinted with the accent color.
    val color = if (actionResult.isSuccess) R.color.melroRioGreenColor else R.color.melroRioAccentColor
    val coroutine = rememberCoroutineScope()

    Box(modifier = Modifier.clickable {
        // The context is captured from LocalContext during composition and passed to the snack
        // when the icon is tapped.
        coroutine.launch { showActionSnack(context, actionType) }
    }) {
        Icon(
            painter = painterResource(id = icon),
            contentDescription = null,
            modifier = Modifier
                .padding(2.dp)
                .size(20.dp),
            tint = colorResource(id = color)
        )
    }
}
