/*
 * Builds the inbox screen: a top bar with a back button and a "mark all as read" menu, a
 * pull-to-refresh list of account messages, and a web view area below the list for an opened
 * message. UbiInboxView holds the state: a nullable message list, where null means not loaded yet,
 * a refreshing flag and a remembered web view state. loadData fetches the messages and reloads the
 * global unread count side by side on the IO dispatcher. It runs on first composition, on each
 * pull-refresh and after mark-all. A tap on a row goes through BuildRow to readMessage, which
 * marks the message read and hands it to ReadMessageCoroutine to show it.
 */
package com.melrorio.android.iotconsole.views.pages.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewModifier
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewState
import com.melrorio.android.iotconsole.entities.account_message.UbiAccountMessage
import com.melrorio.android.iotconsole.extensions.formattedYYYYMMDDAndSlang
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.auth.reloadAccountMessagesUnread
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The opt-in covers the pull-refresh APIs, which are experimental in Material. The caller's
 * modifier is applied to the pull-refresh box rather than to the Scaffold.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun UbiInboxView(modifier: Modifier = Modifier, onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scaffoldState = rememberScaffoldState()
    // Remembered, so a recomposition while the message is open keeps the state the sheet shows.
    val webViewState = remember { UbiWebViewState() }

    // Stays null until the first successful load, which keeps the loading placeholder on screen.
    // If that first load fails, it stays null until a refresh succeeds.
    val messages = remember { mutableStateOf<List<UbiAccountMessage>?>(null) }

    // Reloads the app-wide unread count through the shared auth service, not this screen's list.
    fun refreshGlobalUnread() {
        UbiAuthService.shared().reloadAccountMessagesUnread(context)
    }

    // withContext returns only after both child launches finish. If either throws, the other is
    // cancelled and the error reaches the catch, which shows it in a dialog and leaves the current
    // list unchanged.
    suspend fun loadData() {
        try {
            withContext(Dispatchers.IO) {
                launch {
                    messages.value = UbiAccountMessage.getAll(context)
                }
                launch {
                    refreshGlobalUnread()
                }
            }
        } catch (e: Exception) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }

    // Runs on the composition scope, so it is cancelled if the screen leaves composition. It
    // returns at once; the menu in the top bar does not wait for the work.
    fun markAllAsRead() {
        scope.launch(Dispatchers.IO) {
            try {
                UbiApp.singleton.dialogEventDispatcher.showLoading()
                UbiAccountMessage.markAllAsRead(context)
                // loadData catches and shows its own errors, so the catch here only handles
                // failures from showLoading or markAllAsRead.
                loadData()
            } catch (e: Exception) {
                // The loading indicator is still hidden below
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            } finally {
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
            }
        }
    }

    // Returns only when both launches are done. An error from markAsRead is caught inside its own
    // launch, so it does not cancel the opening of the message.
    suspend fun readMessage(msg: UbiAccountMessage) {
        // Both launches run at once, so the web view opens without waiting for markAsRead to
        // finish. The global unread count is reloaded once the message is marked.
        withContext(Dispatchers.IO) {
            launch {
                try {
                    msg.markAsRead(context)
                    refreshGlobalUnread()
                } catch (e: Exception) {
                    UbiApp.singleton.dialogEventDispatcher.showError(context, e)
                }
            }
            launch {
                // Shows the message as read in the list, then opens it.
                ReadMessageCoroutine(msg, webViewState, messages)()
            }
        }
    }

    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        loadData()
    }

    // Read both by rememberPullRefreshState and by the indicator, so setting it shows or hides the
    // spinner.
    val refreshing = remember { mutableStateOf(false) }
    val pullRefreshState = rememberPullRefreshState(
        refreshing.value,
        onRefresh = {
            scope.launch(Dispatchers.IO) {
                // loadData suspends until both fetches end and never throws. So the flag is always
                // reset to false, even when loading fails.
                refreshing.value = true
                loadData()
                refreshing.value = false
            }
        }
    )

    Scaffold(scaffoldState = scaffoldState, topBar = {
        UbiNavigationBar(Modifier.fillMaxWidth(), onNavigateBack, {
            // Mark all as read
            markAllAsRead()
        })
    }) { innerPaddings ->
        Column(Modifier.padding(innerPaddings)) {
            Box(modifier.pullRefresh(pullRefreshState)) {
                val scrollableState = rememberLazyListState()
                // Chooses among three views: null shows UbiLoadingPlaceHolderView, an empty list
                // shows UbiEmptyDataView, and any other list shows one row per message. For
                // example, after a load returns 3 messages, 3 rows appear.
                if (messages.value != null) {
                    // Messages
                    if (messages.value!!.isNotEmpty()) {
                        // List
                        LazyColumn(state = scrollableState) {
                            // Each row's tap is routed to readMessage for that row's message.
                            items(messages.value!!) { message ->
                                BuildRow(message) { readMessage(it) }
                            }
                        }
                    } else {
                        // Empty data
                        UbiEmptyDataView()
                    }
                } else {
                    // Loading
                    UbiLoadingPlaceHolderView()
                }

                // Placed after the content so it draws on top at the top centre. The final false
                // turns off the indicator's scale animation.
                PullRefreshIndicator(refreshing.value, pullRefreshState, Modifier.align(Alignment.TopCenter), MaterialTheme.colors.secondary, Color.White, false)
            }
            // Sits below the pull-refresh box in the same column. It shows whatever
            // ReadMessageCoroutine puts into webViewState.
            UbiWebViewModifier(webViewState)
        }
    }
}

/**
 * Draws a 54dp row with an 8dp-wide blue bar inset 12dp from the start. Next to the bar, the date
 * text formatted by formattedYYYYMMDDAndSlang takes all the remaining width.
 */
@Composable
fun Header(date: Date) {
    val context = LocalContext.current

    Row(
        modifier = Modifier
            .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
            .fillMaxWidth()
            .height(54.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The clip on the Box gives the Spacer its 8dp rounded corners; the Spacer has no shape of
        // its own.
        Box(Modifier
            .height(44.dp)
            .padding(start = 12.dp)
            .clip(RoundedCornerShape(8.dp))) {
            Spacer(modifier = Modifier
                .height(44.dp)
                .width(8.dp)
                .background(colorResource(R.color.melroRioBlueColor)))
        }
        Text(text = date.formattedYYYYMMDDAndSlang(context),
            modifier = Modifier
                .weight(1f)
                .padding(start = 24.dp),
            fontSize = 14.sp)
    }
}

/**
 * Pads the item row by 12dp horizontally and 6dp vertically. A tap starts onRead in a fresh IO
 * CoroutineScope that is not tied to composition, so the work goes on even if the row scrolls out
 * of the list.
 */
@Composable
fun BuildRow(message: UbiAccountMessage, onRead: suspend (UbiAccountMessage) -> Unit) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        UbiInboxViewItemRow(message) {
            CoroutineScope(Dispatchers.IO).launch {
                onRead(message)
            }
        }
    }
}

/**
 * Lays out a 70dp bar with three parts: the back button, a centred title filling the remaining
 * width, and a list icon that opens a menu with one "Mark all as read" entry.
 */
@Composable
fun UbiNavigationBar(modifier: Modifier = Modifier, onNavigateBack: () -> Unit, markAllAsRead: () -> Unit) {
    val menuExpanded = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Computed here because MaterialTheme.colors can only be read in a composable, and the
    // drawBehind lambda is not one.
    val lineColor = MaterialTheme.colors.onSurface.copy(alpha = 0.12f)
    Row(
        modifier = modifier
            .height(70.dp)
            .background(MaterialTheme.colors.background)
            .drawBehind {
                val width = size.width
                val height = size.height
                // Draws a 1dp divider along the bottom edge of the bar, at y equal to its height.
                drawLine(
                    color = lineColor,
                    start = Offset(0f, height),
                    end = Offset(width, height),
                    strokeWidth = 1.dp.toPx()
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onNavigateBack) {
            Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = stringResource(R.string.UbiTabBarItem_Inbox),
                Modifier,
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 14.sp)
        }

        // A 40dp-wide clickable area at the end of the bar. The DropdownMenu is declared inside
        // it, so the menu opens anchored to the icon.
        Row(
            modifier = Modifier
                .width(40.dp)
                .fillMaxHeight()
                .padding(4.dp)
                .clickable {
                    menuExpanded.value = true
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(painter = painterResource(R.drawable.list_bullet),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = UbiAppStyle.styleSheet.melroRioTextColor)

            DropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = { menuExpanded.value = false },
                modifier = Modifier
                    .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
                    .fillMaxWidth(0.7f)
            ) {
                // markAllAsRead starts its own coroutine and returns at once, so the menu closes
                // right away without waiting for the update.
                DropdownMenuItem(onClick = {
                    scope.launch {
                        markAllAsRead()
                        menuExpanded.value = false
                    }
                }) {
                    Text(text = "Mark all as read")
                }
            }
        }
    }
}
