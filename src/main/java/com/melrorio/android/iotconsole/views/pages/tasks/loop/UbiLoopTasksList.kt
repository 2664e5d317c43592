/*
 * Lists the loop-type schedulers of one channel in a pull-to-refresh page and routes create, edit
 * and delete actions from it. The composable reads the channel id from the navigation Bundle, keys
 * its view model by that id, reloads once on entry, and draws a loading, list or empty state from
 * the model's UI state. The "+" button runs onClickCreate, a row tap runs onClickUpdate, and a
 * long press opens a one-option sheet that leads to onClickDelete. All choosers are driven by one
 * remembered provider state, whose host is composed after the Scaffold. Every handler ignores
 * UbiError.UserCancelled and passes any other exception to the app's dialog dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.loop

import android.content.Context
import android.os.Bundle

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.ExperimentalMaterialApi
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

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProvider
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedLabel
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode
import com.melrorio.android.iotconsole.entities.channel.v2.isSinglePort
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPort
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import com.melrorio.android.iotconsole.entities.scheduler.delete
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Finds the ports still free for a new loop task and navigates to the task editor with one of
 * them. A port is free when it is not among the existing schedulers' s_port values. When
 * schedulers is null, the inner expression yields null, and `!= true` keeps every port. A
 * single-port channel goes straight to the editor. Any other channel is shown a chooser first.
 */
internal suspend fun onClickCreate(
    context: Context,
    onNavigate: (String) -> Unit,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    schedulers: List<UbiScheduler>?,
    channel: UbiChannel,
) {
    try {
        // Only ports of this model that no existing scheduler is using yet
        val currentModelSchedulerPorts = UbiActionCommandPort
            .AllOf(channel.qrcode.productId(context))
            .filter { schedulers?.map { scheduler -> scheduler.s_port }?.contains(it) != true }

        // With no free port, this throws NoAvailableSchedulerPort instead of navigating, and the
        // catch below shows it as an error.
        if (currentModelSchedulerPorts.isEmpty()) {
            throw UbiError.NoAvailableSchedulerPort
        } else if (channel.isSinglePort(context) && currentModelSchedulerPorts.isNotEmpty()) {
            onNavigate(
                UbiNavRoute.viewTask.urlTasks(
                    id = channel.channelId,
                    type = "Loop",
                    port = currentModelSchedulerPorts.first().key
                )
            )
            return
        } else {
            // Sorting by key fixes the order of the options. Each option's raw value is the port
            // object itself, so the cast after Submit gets the same port back.
            val opts = currentModelSchedulerPorts
                .sortedBy { it.key }
                .map { UbiSystemConfirmationsProviderState.Option(label = it.label(context), raw = it) }

            // This suspends until the user picks an option or dismisses the sheet. The sheet is
            // drawn by the UbiSystemConfirmationsProvider that hosts this state.
            val result = systemConfirmationsProviderState.open(R.string.Scheduler_Operation_Create_ChoosePort, opts)

            // Any result other than Submit counts as a cancel and ends the flow without a message.
            if (result !is UbiSystemConfirmationsProviderState.Result.Submit) {
                throw UbiError.UserCancelled
            } else {
                val port = result.option.raw as UbiActionCommandPort
                onNavigate(
                    UbiNavRoute.viewTask.urlTasks(
                        id = channel.channelId,
                        type = "Loop",
                        port = port.key
                    )
                )
            }
        }
    } catch (ex: Exception) {
        // UserCancelled serves as a silent exit. Every other exception, including
        // NoAvailableSchedulerPort, is shown by the dialog dispatcher.
        if (ex !is UbiError.UserCancelled) {
            val dialogEventDispatcher = UbiApp.singleton.dialogEventDispatcher
            dialogEventDispatcher.showError(context, ex)
        }
    }
}

/**
 * Opens the editor for an existing scheduler. It passes the scheduler's s_id in the urlTasks port
 * argument, where onClickCreate passes a port key. The context is used only to show an error.
 */
internal suspend fun onClickUpdate(
    onNavigate: (String) -> Unit,
    context: Context,
    channel: UbiChannel,
    item: UbiScheduler
) {
    try {
        onNavigate(
            UbiNavRoute.viewTask.urlTasks(
                id = channel.channelId,
                type = "Loop",
                port = item.s_id,
            )
        )
    } catch (ex: Exception) {
        if (ex !is UbiError.UserCancelled) {
            val dialogEventDispatcher = UbiApp.singleton.dialogEventDispatcher
            dialogEventDispatcher.showError(context, ex)
        }
    }
}

/**
 * Deletes one scheduler after the user confirms. The steps run in order: loading overlay, a short
 * pause, the delete on the IO dispatcher, a list reload, then a success snack. Declining throws
 * UserCancelled, which skips every step after the confirm.
 */
internal suspend fun onClickDelete(
    context: Context,
    model: UbiLoopTasksListViewModel,
    item: UbiScheduler
) {
    try {
        val dialogEventDispatcher = UbiApp.singleton.dialogEventDispatcher
        val text = context.getString(R.string.Scheduler_Operation_Delete_Confirm)
        val confirmed = dialogEventDispatcher.showConfirm(
            message = text,
            okButtonText = context.getString(R.string.Confirm),
        )

        if (!confirmed) {
            throw UbiError.UserCancelled
        } else {
            UbiApp.singleton.dialogEventDispatcher.showLoading()
            // This waits 500 ms after the loading overlay appears, before the delete starts.
            delay(500)
            // The delete is moved off the calling dispatcher. Suspending here means the reload
            // below starts only after the delete has returned.
            withContext(Dispatchers.IO) {
                item.delete(context)
            }

            // If the delete throws, this reload and the snack are skipped, and the error is shown
            // instead.
            model.reload(context)

            val snack = context.getString(R.string.Scheduler_Operation_Delete_Success)
            UbiApp.singleton.dialogEventDispatcher.showSnack(snack)
        }
    } catch (ex: Exception) {
        if (ex !is UbiError.UserCancelled) {
            val dialogEventDispatcher = UbiApp.singleton.dialogEventDispatcher
            dialogEventDispatcher.showError(context, ex)
        }
    } finally {
        // This runs on every exit, so the overlay is also hidden on a declined confirm, where it
        // was never shown.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}

/**
 * Renders one scheduler row by passing all three arguments unchanged to ListItem.
 */
@Composable
fun BuildRow(
    scheduler: UbiScheduler,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
) {
    ListItem(scheduler, onTap, onLongPress)
}

/**
 * The default model is fetched with the channel id as its key, so each id gets its own stored
 * instance. The factory passes that same id to the constructor. With no id in the Bundle, both the
 * key and the constructor argument are null.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun UbiLoopTasksList(
    arguments: Bundle?,
    onNavigate: (String) -> Unit, onNavigateBack: () -> Unit,
    model: UbiLoopTasksListViewModel = viewModel(
        key = arguments?.getString("id"),
        factory = object: ViewModelProvider.Factory {
            // The cast is unchecked because the factory builds a UbiLoopTasksListViewModel
            // whatever modelClass is asked for.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return UbiLoopTasksListViewModel(
                    arguments?.getString("id")
                ) as T
            }
        }
    ),
) {
    val coroutineScope = rememberCoroutineScope()
    val scaffoldState = rememberScaffoldState()
    // Loading, channel and schedulers are read from the state on each recomposition, so the
    // lambdas below capture the values of that composition.
    val state = model.uiState()
    val loading = state.value.isLoading
    val channel = state.value.channel
    val schedulers = state.value.schedulers
    val context = LocalContext.current
    // Remembered, so a recomposition does not replace the state an open chooser is waiting on.
    val systemConfirmationsProviderState = remember { UbiSystemConfirmationsProviderState() }

    // Keyed on Unit, so reload runs once when the page enters composition, not on every
    // recomposition. Pull-to-refresh calls reload again.
    LaunchedEffect(Unit) {
        model.reload(context)
    }

    // The bar shows a Loading title and no "+" button until both channel and schedulers are
    // non-null. It then shows the channel label with the loop type, and its close-button slot
    // holds the create action.
    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            if (channel == null || schedulers == null) UbiNavigationBar(title = context.getString(R.string.Loading), onNavigateBack = onNavigateBack)
            else UbiNavigationBar(
                title = channel.computedLabel + " / " + context.getString(R.string.Scheduler_Type_Loop),
                onNavigateBack = onNavigateBack,
                closeButtonCallback = {
                    coroutineScope.launch {
                        // The create flow receives the schedulers list captured in this
                        // composition, so its free-port check uses that snapshot.
                        onClickCreate(
                            context = context,
                            onNavigate = onNavigate,
                            systemConfirmationsProviderState = systemConfirmationsProviderState,
                            schedulers = schedulers,
                            channel = channel,
                        )
                    }
                },
                closeButtonIcon = R.drawable.plus,
            )
        }

    ) { innerPaddings ->
        PageHelper.BuildPullRefreshBox(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPaddings),
            onRefresh = { model.reload(context) }
        ) {
            // Loading wins even over an already loaded list. A non-null but empty list gives an
            // empty LazyColumn, not the empty-data view.
            if (loading) {
                Box(modifier = Modifier.fillMaxSize()) { UbiLoadingPlaceHolderView() }

            } else if (schedulers != null) {
                LazyColumn {
                    // When channel is null, both row callbacks are empty lambdas, so taps and long
                    // presses do nothing.
                    itemsIndexed(schedulers) { index: Int, item: UbiScheduler ->
                        BuildRow(
                            scheduler = item,
                            onTap = if (channel == null) { { } } else { { coroutineScope.launch { onClickUpdate(onNavigate, context, channel, item) } } },
                            onLongPress = if (channel == null) { { } } else { {
                                // Each long press starts its own coroutine in the remembered
                                // scope, which suspends on the options sheet.
                                coroutineScope.launch {
                                    try {
                                        // The options sheet brings its own Cancel row, so Delete is
                                        // the one option offered.
                                        val userOpt = systemConfirmationsProviderState.open(
                                            R.string.Scheduler,
                                            listOf(
                                                UbiSystemConfirmationsProviderState.Option(
                                                    label = context.getString(R.string.Scheduler_Operation_Delete),
                                                    raw = "DELETE"
                                                )
                                            )
                                        )

                                        // Cancel, a dismissed sheet, or any raw value other than
                                        // "DELETE" is treated as a cancel.
                                        when ((userOpt as? UbiSystemConfirmationsProviderState.Result.Submit)?.option?.raw as? String) {
                                            "DELETE" -> onClickDelete(context, model, item)
                                            else -> throw UbiError.UserCancelled
                                        }
                                    } catch (ex: Exception) {
                                        if (ex !is UbiError.UserCancelled) {
                                            val dialogEventDispatcher = UbiApp.singleton.dialogEventDispatcher
                                            dialogEventDispatcher.showError(context, ex)
                                        }
                                    }
                                }
                            }}
                        )
                    }
                }

            } else {
                // This is reached only when loading is false and schedulers is null.
                UbiEmptyDataView()
            }
        }
    }

    // Hosts the port chooser of "+ create" and the long-press options.
    UbiSystemConfirmationsProvider(providerState = systemConfirmationsProviderState)
}
