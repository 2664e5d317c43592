/*
 * Shows and edits the list of accounts a channel is shared with. On first composition the view
 * installs an add-sharing menu item, clears the shared channelSharing state and loads the list on
 * the IO dispatcher, while the refresh box is handed onReloadChannel. addSharing and removeSharing
 * follow the same path: ask the user, show the loading indicator, call the server, reload through
 * loadData, then show a snack. Both end silently on UbiError.UserCancelled and hide the loading
 * indicator on every exit.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.sharing

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_accounts_provider.UbiAccountsProviderState
import com.melrorio.android.iotconsole.entities.account.computedLabel
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSharing
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.shareTo
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.channel_view.menuItems
import com.melrorio.android.iotconsole.views.pages.channel_view.menu.UbiChannelPageMenuItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Declared at top level, so one accounts-provider state is shared by every instance of this view
 * for the life of the process; only the read-only flow below is handed out.
 */
private val _ubiAccountsProviderState = MutableStateFlow(UbiAccountsProviderState())
private val ubiAccountsProviderState = _ubiAccountsProviderState.asStateFlow()

/**
 * Null means not loaded yet, or cleared for a new channel; loadData replaces the whole list and
 * leaves the old value in place when the request fails.
 */
internal val channelSharing = mutableStateOf<List<UbiChannelSharing>?>(null)

@Composable
fun UbiChannelSharingView(
    modifier: Modifier = Modifier,
    channel: UbiChannel,
    onReloadChannel: suspend (Context) -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val scaffoldState = rememberScaffoldState()

    val accountsProviderState = ubiAccountsProviderState.collectAsState()

    // Keyed on Unit, so this runs once each time the view enters composition; passing a different
    // channel to an already composed view does not run it again.
    LaunchedEffect(Unit) {
        menuItems.value = listOf(
            UbiChannelPageMenuItem(
                key = "add-sharing",
                R.string.GroupSharing_Operation_Create,
                R.drawable.plus,
            ) {
                // The accounts provider state is read when the action runs.
                AddSharingAction(context, coroutineScope, channel, accountsProviderState)()
            },
        )

        // Another channel's list must not show (or be removed from) while this one loads.
        channelSharing.value = null
        withContext(Dispatchers.IO) { LoadDataAction(context, channel)() }
    }

    Scaffold(scaffoldState = scaffoldState) { innerPaddings ->
        PageHelper.BuildPullRefreshBox(
            modifier = modifier.fillMaxSize().padding(innerPaddings),
            onRefresh = onReloadChannel,
        ) {
            UbiChannelSharingViewContent(coroutineScope, context, channel, accountsProviderState)
        }
    }
}

/**
 * Errors are shown as a dialog and not rethrown, so callers such as addSharing go on to their
 * success snack even when the reload fails.
 */
suspend fun loadData(context: Context, channel: UbiChannel) {
    try {
        channelSharing.value = UbiChannelSharing.listSharingsToOthers(context, channel.channelId)
    } catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}

fun addSharing(
    context: Context,
    scope: CoroutineScope,
    channel: UbiChannel,
    accountsProviderState: UbiAccountsProviderState
) {
    // Launched in the caller's scope on IO, so cancelling that scope also cancels an add that is
    // in progress.
    scope.launch(Dispatchers.IO) {
        try {
            val resp = accountsProviderState.open(context.getString(R.string.ChannelSharing_Operation_Create_ChooseAccount))

            // Any result other than Submit, such as a dismissed picker, is turned into a
            // cancellation, which ends the flow without an error dialog.
            if (resp !is UbiAccountsProviderState.Result.Submit) {
                throw UbiError.UserCancelled
            }

            val destAccount = resp.ubiAccount

            val confirm = UbiApp.singleton.dialogEventDispatcher.showConfirm(
                message = context.getString(R.string.ChannelSharing_Operation_Create_Confirm, destAccount.computedLabel),
                okButtonText = context.getString(R.string.Confirm),
            )

            if (!confirm) {
                throw UbiError.UserCancelled
            }

            UbiApp.singleton.dialogEventDispatcher.showLoading()


            // Pauses 500 ms while the loading indicator is showing, before the request starts.
            delay(500)

            channel.shareTo(context, destAccount)

            // The list is reloaded before the snack, so the new entry is already in the list when
            // the message appears.
            loadData(context, channel)

            UbiApp.singleton.dialogEventDispatcher.showSnack(
                message = context.getString(R.string.GroupSharing_Operation_Create_Success),
            )
        } catch (error: Exception) {
            if (error is UbiError.UserCancelled) {
                return@launch
            }

            UbiApp.singleton.dialogEventDispatcher.showError(context, error)
        } finally {
            // Runs on every exit, including a cancellation that happened before showLoading was
            // called, so hideLoading can be issued even when nothing was shown.
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
        }
    }
}

/**
 * The parameter channelSharing shadows the top-level state of the same name; here it is the single
 * entry being removed, while loadData rewrites the top-level list.
 */
suspend fun removeSharing(context: Context, channelSharing: UbiChannelSharing, channel: UbiChannel) {
    try {
        val confirm = UbiApp.singleton.dialogEventDispatcher.showConfirm(
            message = context.getString(R.string.ChannelSharing_Operation_Remove_Confirm, channelSharing.getComputedRelatedAccountLabel()),
            okButtonText = context.getString(R.string.Confirm),
        )

        if (!confirm) {
            throw UbiError.UserCancelled
        }

        UbiApp.singleton.dialogEventDispatcher.showLoading()

        delay(500)

        channelSharing.removeSharing(context)

        // Unlike addSharing, the snack is shown before the list is reloaded.
        UbiApp.singleton.dialogEventDispatcher.showSnack(
            message = context.getString(R.string.ChannelSharing_Operation_Remove_Success),
        )

        loadData(context, channel)
    } catch (error: Exception) {
        if (error is UbiError.UserCancelled) {
            return
        }

        UbiApp.singleton.dialogEventDispatcher.showError(context, error)
    } finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
