/*
 * Shows the create-or-edit screen for one scheduler task, backed by a view model built from the
 * navigation arguments "id", "type" and "port". The composable reads the channel and scheduler
 * from the model's UI state on each recomposition and uses them to choose the title and the body.
 * Until both are present it shows a loading placeholder. After that it routes by scheduler type to
 * the matching editor and passes the back callback through. Pull-to-refresh sends the refresh
 * callback's value to the model's reload.
 */
package com.melrorio.android.iotconsole.views.pages.tasks

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar
import com.melrorio.android.iotconsole.entities.scheduler.SchedulerType
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.tasks.components.Countdown
import com.melrorio.android.iotconsole.views.pages.tasks.components.LoopX
import com.melrorio.android.iotconsole.views.pages.tasks.components.Schedule

@Composable
fun UbiTaskPageView(
    context: Context,
    arguments: Bundle?,
    onNavigateBack: () -> Unit,
    model: UbiTaskPageViewModel = viewModel(key = arguments?.getString("id") , factory = object: ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The requested modelClass is not checked, so the unchecked cast relies on the caller
            // asking for UbiTaskPageViewModel, as this parameter's type does.
            return UbiTaskPageViewModel(
                context,
                arguments?.getString("id"),
                arguments?.getString("type"),
                arguments?.getString("port")
            ) as T
        }
    })
) {
    val scaffoldState = rememberScaffoldState()

    val uiState = model.uiState()

    val channel = uiState.value.channel

    val scheduler = uiState.value.scheduler

    // A null scheduler means the data is not ready yet, so the title reads Loading. After that,
    // isNewScheduler picks Create over Update.
    val title = if (scheduler == null) {
        context.getString(R.string.Loading)
    } else {
        if (scheduler.isNewScheduler) {
            context.getString(R.string.Scheduler_Operation_Create)
        } else {
            context.getString(R.string.Scheduler_Operation_Update)
        }
    }
    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            UbiNavigationBar(
                title = title,
                onNavigateBack = onNavigateBack
            )
        },
        content = {
            val modifier = Modifier
                .fillMaxSize()
                .padding(it)
            PageHelper.BuildPullRefreshBox(
                modifier = modifier,
                onRefresh = { model.reload(it) }
            ) {
                // Both values must be non-null because every editor below takes them directly. The
                // early return ends only this content lambda, so the navigation bar and
                // pull-to-refresh still work while loading.
                if (scheduler == null || channel == null) {
                    // show place holder
                    UbiLoadingPlaceHolderView()
                    return@BuildPullRefreshBox
                }
                // page content
                when (scheduler.s_type) {
                    SchedulerType.Schedule -> Schedule(
                        channel = channel,
                        scheduler = scheduler,
                        onNavigateBack = onNavigateBack
                    )
                    // Loop and LoopX both use the same LoopX editor. Any type not listed in this
                    // when shows an empty body.
                    SchedulerType.Loop -> LoopX(
                        channel = channel,
                        scheduler = scheduler,
                        onNavigateBack = onNavigateBack
                    )
                    SchedulerType.LoopX -> LoopX(
                        channel = channel,
                        scheduler = scheduler,
                        onNavigateBack = onNavigateBack
                    )
                    SchedulerType.Countdown -> Countdown(
                        channel = channel,
                        scheduler = scheduler,
                        onNavigateBack = onNavigateBack
                    )
                    else -> {}
                }
            }
        }
    )
}
