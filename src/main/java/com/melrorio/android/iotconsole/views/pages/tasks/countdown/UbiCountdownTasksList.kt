/*
 * A Compose screen lists the countdown scheduler tasks of one channel and lets the user create or
 * reset them. The view model is keyed by the "id" argument and is reloaded once on first
 * composition, on pull-to-refresh and after each reset, and the screen reads the channel and
 * schedulers from its ui state. The plus button runs onClickCreate, which works out which ports
 * are free and either navigates straight to the task page or asks through the shared confirmations
 * provider state which port to use. A long press runs onClickReset, which asks for confirmation,
 * deletes the scheduler and reloads. Both handlers return quietly on UbiError.UserCancelled and
 * pass any other exception to the app's dialog dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.countdown

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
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
 * The view model key is the "id" argument, so each id gets its own view model instance, and the
 * factory builds it with that same id.
 */
@Composable
fun UbiCountdownTasksList(
    arguments: Bundle?,
    onNavigate: (to: String) -> Unit,
    onNavigateBack: () -> Unit,
    model: UbiCountdownTasksListViewModel = viewModel(
        UbiCountdownTasksListViewModel::class.java,
        key = arguments?.getString("id"),
        factory = object: ViewModelProvider.Factory {
            // The factory is only used for UbiCountdownTasksListViewModel, so the cast to T
            // matches the class that was requested.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return UbiCountdownTasksListViewModel(
                    arguments?.getString("id")
                ) as T
            }
        }
    )
) {
    val context = LocalContext.current
    // Remembered, so a recomposition does not replace the state an open chooser is waiting on.
    val state = remember { UbiSystemConfirmationsProviderState() }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        model.reload(context)
    }

    val coroutineScope = rememberCoroutineScope()

    val scaffoldState = rememberScaffoldState()

    val uiState = model.uiState().value
    val loading = uiState.isLoading
    val channel = uiState.channel
    val schedulers = uiState.schedulers

    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            if (channel == null || schedulers == null) {
                // While either the channel or the schedulers are still null, only a loading title
                // with a back button is shown. return@Scaffold then leaves the top bar early, so
                // the plus button, and the non-null values it captures, exist only once both have
                // loaded.
                UbiNavigationBar(
                    title = context.getString(R.string.Loading),
                    onNavigateBack = onNavigateBack,
                )
                return@Scaffold
            }

            UbiNavigationBar(
                title = channel.computedLabel + " / " + context.getString(R.string.Scheduler_Type_Countdown),
                onNavigateBack = onNavigateBack,
                closeButtonIcon = R.drawable.plus,
                closeButtonCallback = {
                    coroutineScope.launch {
                        // This is launched in a coroutine because onClickCreate suspends while the
                        // port chooser is open.
                        onClickCreate(context, onNavigate, state, schedulers, channel)
                    }
                },
            )
        },
    ) { innerPaddings ->
        PageHelper.BuildPullRefreshBox(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPaddings),
            onRefresh = {
                model.reload(context)
            },
            content = {
                if (schedulers != null) {
                    // No rows are shown until the schedulers have loaded, but pull-to-refresh
                    // stays available.
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(schedulers) { scheduler ->
                            // A long press resets (deletes) the countdown task
                            BuildRow(scheduler) {
                                coroutineScope.launch {
                                    onClickReset(context, model, scheduler)
                                }
                            }
                        }
                    }
                }
            },
        )
    }

    // Hosts the port chooser that "+ create" opens on channels with more than one port.
    UbiSystemConfirmationsProvider(providerState = state)
}

internal suspend fun onClickCreate(
    context: Context,
    onNavigate: (to: String) -> Unit,
    state: UbiSystemConfirmationsProviderState,
    schedulers: List<UbiScheduler>?,
    channel: UbiChannel,
) {
    try {
        // The ports the product supports, minus the ports already used by an existing scheduler.
        // For example, ports 1, 2 and 3 with one scheduler on port 2 leave 1 and 3. Null
        // schedulers count as no ports used.
        val ports = UbiActionCommandPort.AllOf(channel.qrcode.productId(context))
        val usedPorts = schedulers?.map { it.s_port } ?: emptyList()
        val availablePorts = ports.filter { usedPorts.contains(it) == false }
        // The error thrown here is caught below and shown to the user.
        if (availablePorts.none()) {
            throw UbiError.NoAvailableSchedulerPort
        }

        // A single-port channel skips the chooser and opens the Countdown task route for the first
        // free port's key.
        if (channel.isSinglePort(context) && availablePorts.isEmpty() == false) {
            val availablePort = availablePorts.first()
            onNavigate(UbiNavRoute.viewTask.urlTasks(
                channel.channelId,
                "Countdown",
                availablePort.key
            ))
            return
        }

        // Sorting by key keeps the chooser options in a stable order.
        val choices = availablePorts
            .sortedBy { it.key }
            .map { port ->
                UbiSystemConfirmationsProviderState.Option(
                    label = port.label(context),
                    raw = port,
                )
            }

        // open suspends until the user submits an option or dismisses the chooser.
        val providerResult = state.open(
            title = R.string.Scheduler_Operation_Create_ChoosePort,
            options = choices
        )
        when (providerResult) {
            is UbiSystemConfirmationsProviderState.Result.Submit -> {
                // raw holds the port object that was put into the option above, so it is cast back
                // here.
                val availablePort = providerResult.option.raw as UbiActionCommandPort
                onNavigate(
                    UbiNavRoute.viewTask.urlTasks(
                        channel.channelId,
                        "Countdown",
                        availablePort.key
                    )
                )
            }

            else -> {
                // Any result other than Submit counts as a cancel, which the catch below swallows
                // without a message.
                throw UbiError.UserCancelled
            }
        }
    } catch (e: Exception) {
        // Only a user cancel ends silently. Every other exception, including
        // NoAvailableSchedulerPort, is shown as an error dialog.
        if (e is UbiError.UserCancelled) { return }
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}

internal suspend fun onClickReset(
    context: Context,
    model: UbiCountdownTasksListViewModel,
    scheduler: UbiScheduler,
) {
    try {
        val confirmed = UbiApp.singleton.dialogEventDispatcher.showConfirm(
            message = context.getString(R.string.Scheduler_Operation_Reset_Confirm),
            okButtonText = context.getString(R.string.Confirm),
        )
        // Declining throws UserCancelled, which the catch turns into a silent return. The finally
        // block still calls hideLoading, even though showLoading was never reached.
        if (confirmed == false) { return throw UbiError.UserCancelled }

        UbiApp.singleton.dialogEventDispatcher.showLoading()

        delay(500)

        // The delete runs on the IO dispatcher. If it throws, the reload and the success snack are
        // skipped and the error is shown instead.
        withContext(Dispatchers.IO) {
            scheduler.delete(context)
        }
        // The reload makes the list drop the deleted task.
        model.reload(context)

        UbiApp.singleton.dialogEventDispatcher.showSnack(
            message = context.getString(R.string.Scheduler_Operation_Reset_Success),
        )
    } catch (e: Exception) {
        if (e is UbiError.UserCancelled) { return }
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    } finally {
        // This runs on every exit path, so the loading indicator never stays up after a failure or
        // a cancel.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

/**
 * Passes the scheduler and the long-press callback through to ListItem.
 */
@Composable
fun BuildRow(scheduler: UbiScheduler, onLongPress: () -> Unit) {
    ListItem(scheduler, onLongPress)
}
