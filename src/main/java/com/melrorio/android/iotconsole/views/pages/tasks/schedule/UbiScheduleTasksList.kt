/*
 * Shows the schedule tasks of one channel as a pull-to-refresh list and handles creating, editing
 * and deleting them. A view model built from the "id" argument loads the channel and its
 * schedulers. Its state drives the top bar and the rows. The plus button runs onClickCreate, which
 * either navigates straight to the task editor or first asks for a port through the remembered
 * confirmations provider state. Each row hands an edit callback and a delete callback to ListItem.
 * Across the handlers, UbiError.UserCancelled is dropped silently, and any other exception is
 * shown through the app's dialog dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.schedule

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProvider
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedLabel
import com.melrorio.android.iotconsole.entities.channel.v2.isSinglePort
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPort
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import com.melrorio.android.iotconsole.entities.scheduler.delete
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The view model is keyed by the "id" argument, so each channel id gets its own instance in the
 * store. The factory passes the same id to the constructor, and that id is null when the bundle or
 * the key is absent.
 */
@Composable
fun UbiScheduleTasksList(
    arguments: Bundle?,
    onNavigate: (String) -> Unit,
    onNavigateBack: () -> Unit,
    ubiScheduleTasksListViewModel: UbiScheduleTasksListViewModel = viewModel<UbiScheduleTasksListViewModel>(
        key = arguments?.getString("id"),
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create ignores modelClass and always builds a
            // UbiScheduleTasksListViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return UbiScheduleTasksListViewModel(arguments?.getString("id")) as T
            }
        }
    )
) {
    val context = LocalContext.current

    // Remembered, so a recomposition does not replace the state an open chooser is waiting on.
    val systemConfirmationsProviderState = remember { UbiSystemConfirmationsProviderState() }

    // Keyed on Unit, this load runs once when the screen enters composition, not on each
    // recomposition. Pull-to-refresh and a successful delete call reload again.
    LaunchedEffect(Unit) {
        ubiScheduleTasksListViewModel.reload(context)
    }

    val coroutineScope = rememberCoroutineScope()

    val scaffoldState: ScaffoldState = rememberScaffoldState()

    val uiState = ubiScheduleTasksListViewModel.uiState()
    val loading = uiState.value.isLoading
    val channel = uiState.value.channel
    val schedulers = uiState.value.schedulers

    Scaffold(
        topBar = {
            if (channel != null && schedulers != null) {
                // The create button is offered only once both the channel and the schedulers are
                // loaded, because onClickCreate needs the channel.
                UbiNavigationBar(
                    title = channel.computedLabel + " / " + context.getString(R.string.Scheduler_Type_Schedule),
                    closeButtonIcon = R.drawable.plus,
                    closeButtonCallback = {
                        coroutineScope.launch {
                            // onClickCreate is launched in a coroutine because it suspends while
                            // the port chooser is open.
                            onClickCreate(onNavigate, context, channel, systemConfirmationsProviderState)
                        }
                    },
                    onNavigateBack = onNavigateBack
                )
            } else {
                UbiNavigationBar(
                    title = context.getString(R.string.Loading),
                    onNavigateBack = onNavigateBack
                )
            }
        },
        scaffoldState = scaffoldState,
    ) { innerPaddings ->
        PageHelper.BuildPullRefreshBox(
            Modifier
                .fillMaxSize()
                .padding(innerPaddings),
            onRefresh = {
                ubiScheduleTasksListViewModel.reload(context)
            }
        ) {
            // While loading, or when either value is missing, the refresh box stays empty instead
            // of showing a partial list.
            if (loading || channel == null || schedulers == null) {
                return@BuildPullRefreshBox
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
            ) {
                // Rows are built by index, and each index is looked up again in schedulers to get
                // its item.
                items(schedulers.size) {
                    val scheduler = schedulers[it]

                    BuildRow(
                        scheduler,
                        {
                            coroutineScope.launch {
                                onClickUpdate(onNavigate, context, channel, scheduler)
                            }
                        },
                        {
                            coroutineScope.launch {
                                onClickDelete(context, ubiScheduleTasksListViewModel, scheduler)
                            }
                        },
                    )
                }
            }
        }
    }

    // Hosts the port chooser that "+ create" opens on channels with more than one port.
    UbiSystemConfirmationsProvider(providerState = systemConfirmationsProviderState)
}

@Composable
fun BuildRow(
    scheduler: UbiScheduler,
    onTap: () -> Unit,
    onLongPress: () -> Unit
) {
    ListItem(
        scheduler,
        onTap,
        onLongPress,
    )
}

internal suspend fun onClickCreate(
    onNavigate: (String) -> Unit,
    context: Context,
    channel: UbiChannel,
    state: UbiSystemConfirmationsProviderState,
) {
    try {
        // A single-port channel skips the chooser and navigates with the port key "0".
        if (channel.isSinglePort(context)) {
            // do not pop out port selection
            onNavigate(UbiNavRoute.viewTask.urlTasks(channel.channelId, type = "Schedule", "0"))
            return
        }

        // The ports come from the product id in the channel's QR code. They are sorted by key so
        // the chooser lists them in a stable order.
        val allOfPorts = UbiActionCommandPort
            .AllOf(channel.qrcode.productId(context))
            .sortedBy { it.key }

        // ask for user to select a port
        val chooseRet = state.open(
            R.string.Scheduler_Operation_Create_ChoosePort,
            allOfPorts.map {
                // Each port is kept as the option's raw value, so the chosen port can be recovered
                // later.
                UbiSystemConfirmationsProviderState.Option(
                    label = it.label(context),
                    raw = it,
                )
            }
        )

        // Any result other than Submit counts as a cancellation. Throwing UserCancelled sends it
        // to the catch, which shows no error for it.
        if (chooseRet !is UbiSystemConfirmationsProviderState.Result.Submit) {
            throw UbiError.UserCancelled
        }

        // This cast holds because every option above was built with a UbiActionCommandPort as raw.
        val port = chooseRet.option.raw as UbiActionCommandPort

        onNavigate(
            UbiNavRoute.viewTask.urlTasks(
                channel.channelId,
                "Schedule",
                port.key
            )
        )
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}

/**
 * The editor route gets the scheduler's s_id as its third argument, where create passes a port
 * key.
 */
internal suspend fun onClickUpdate(
    onNavigate: (String) -> Unit,
    context: Context,
    channel: UbiChannel,
    item: UbiScheduler,
) {
    try {
        onNavigate(
            UbiNavRoute.viewTask.urlTasks(channel.channelId, type = "Schedule", item.s_id)
        )
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}

internal suspend fun onClickDelete(
    context: Context,
    viewModel: UbiScheduleTasksListViewModel,
    scheduler: UbiScheduler,
) {
    try {
        // Show confirmation dialog
        val confirmed = UbiApp.singleton.dialogEventDispatcher
            .showConfirm(
                message = context.getString(
                    R.string.Scheduler_Operation_Delete_Confirm
                ),
                okButtonText = context.getString(R.string.Confirm)
            )

        // If the user declines, the delete is skipped. The finally block still calls hideLoading,
        // even though showLoading never ran.
        if (!confirmed) {
            throw UbiError.UserCancelled;
        }

        // Show loading dialog
        UbiApp.singleton.dialogEventDispatcher.showLoading()
        // The loading dialog stays up for 500 ms before the delete starts.
        delay(500)

        // Delete the scheduler
        withContext(Dispatchers.IO) {
            // The delete runs on the IO dispatcher, so its work stays off the main thread.
            scheduler.delete(context)
        }

        // Refresh the list
        viewModel.reload(context);

        // Show success message
        UbiApp.singleton
            .dialogEventDispatcher
            .showSnack(context.getString(R.string.Scheduler_Operation_Delete_Success))
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    } finally {
        // Every path hides the loading dialog here, whether it ended in success, error or
        // cancellation.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
