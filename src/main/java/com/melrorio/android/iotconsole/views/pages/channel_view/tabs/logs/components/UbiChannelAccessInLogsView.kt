/*
 * Renders a channel's access-in log page: a navigation bar with a help button, a pull-to-refresh
 * list of log rows, and a note under the list. An inline factory builds the view model per channel
 * id, and its uiState supplies the channel and the logs that the page reads on each composition.
 * Pulling to refresh calls reload on that same model. New channel and log values therefore reach
 * the page through uiState. The body shows one of three views: a loading placeholder while either
 * value is null, the empty view for an empty list, or one row per log.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.PageHelper

/**
 * The access-in counterpart of UbiChannelAccessOutLogsView: the channel's "in" access logs, keyed
 * by the "id" argument, with pull to refresh.
 */
@Composable
fun UbiChannelAccessInLogsView(context: Context, arguments: Bundle?, onNavigateBack: () -> Unit,

    model: UbiChannelAccessInLogsViewModel = viewModel(
        key = arguments?.getString("id"),
        factory = object : ViewModelProvider.Factory {
            // The cast cannot be checked because the factory ignores modelClass and always builds
            // this one view model type. It holds only because the viewModel call asks for exactly
            // that type.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The id is read from arguments again rather than taken from the key. With no
                // arguments or no id, the view model receives null. Because the same id is also
                // the viewModel key, each channel id gets its own model instance.
                return UbiChannelAccessInLogsViewModel(context, arguments?.getString("id")) as T
            }
        }
    )

    ) {

    // channel and logs below are both taken from this state's current value. The bottom bar and
    // the body therefore decide from the same snapshot.
    val state = model.uiState()

    val channel = state.value.channel
    val logs = state.value.logs

    // The title string is fetched once in the top bar and shared by the navigation bar and the
    // help dialog's heading.
    Scaffold(
        scaffoldState = rememberScaffoldState(),
        topBar = {

            val title = context.getString(R.string.Logs_AccessIn)

            UbiNavigationBar(
                title = title,
                onNavigateBack = onNavigateBack,
                ubiHelpButton = {

                    UbiHelpButton(
                        titleColor = UbiAppStyle.styleSheet.melroRioTextColor,
                        title = title,
                        content = HelpButtonContent.Text(context.getString(R.string.Logs_AccessIn_Description))
                    )
                }
            )
        },
        bottomBar = {
            // The max-count note shows only when at least one log exists.
            if (logs?.isNotEmpty() == true) {
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .padding(top = 10.dp, bottom = 30.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically) {

                    Text(
                        text = stringResource(R.string.Logs_AccessIn_MaxCount),
                        color = colorResource(id = R.color.melroRioMutedColor),
                        textAlign = TextAlign.Center,
                        style = TextStyle(fontSize = 12.sp)
                    )
                }
            }
        },

        ) { innerPaddings ->

        PageHelper.BuildPullRefreshBox(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPaddings),

            onRefresh = {
                model.reload(context)
            }

        ) {

            if (channel != null && logs != null) {

                // A non-null but empty list means loading finished with no logs, so the empty view
                // shows instead of the placeholder.
                if (logs.isNotEmpty()) {

                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // BuildRowOut labels each row by its access type, so it serves "in" logs
                        // as well.
                        items(logs) { log ->
                            BuildRowOut(channel = channel, log = log)
                        }
                    }

                } else {
                    UbiEmptyDataView()
                }

            } else {
                // Reached while channel or logs is still null, including when only one of the two
                // has arrived.
                UbiLoadingPlaceHolderView()
            }
        }
    }
}
