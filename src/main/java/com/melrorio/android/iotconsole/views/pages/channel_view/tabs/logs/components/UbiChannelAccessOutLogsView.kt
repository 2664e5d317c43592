/*
 * Shows one channel's access log entries as a pull-to-refresh list of cards. The screen gets its
 * view model from the "id" string in the arguments and reads the channel and logs from the model's
 * uiState. It shows a loading placeholder until both are non-null, an empty-data view for an empty
 * list, and otherwise one BuildRowOut card per log. Pulling to refresh calls
 * model.reload(context). The footer note appears only when there are logs.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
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
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedTimezone
import com.melrorio.android.iotconsole.entities.log.UbiChannelAccessLog
import com.melrorio.android.iotconsole.extensions.ubiFormat
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.PageHelper

@Composable
fun UbiChannelAccessOutLogsView(context: Context, arguments: Bundle?, onNavigateBack: () -> Unit,

    // keyed by the channel id so each channel gets its own view model
    model: UbiChannelAccessOutLogsViewModel = viewModel(
        key = arguments?.getString("id"),
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because the factory ignores modelClass and always builds
            // UbiChannelAccessOutLogsViewModel. The factory runs only when the store holds no
            // model for this key, so later recompositions reuse the existing model and the context
            // and arguments it was first given.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return UbiChannelAccessOutLogsViewModel(context, arguments?.getString("id")) as T
            }
        }
    )

    ) {

    // Channel and logs are both taken from this state value, so the loading, empty and list
    // branches below all decide from the same pair.
    val state = model.uiState()

    val channel = state.value.channel
    val logs = state.value.logs



    // The title string serves as both the navigation bar title and the help button title. The help
    // button shows a separate description string.
    Scaffold(
        scaffoldState = rememberScaffoldState(),
        topBar = {

            val title = context.getString(R.string.Logs_AccessOut)

            UbiNavigationBar(
                title = title,
                onNavigateBack = onNavigateBack,
                ubiHelpButton = {

                    UbiHelpButton(
                        titleColor = UbiAppStyle.styleSheet.melroRioTextColor,
                        title = title,
                        content = HelpButtonContent.Text(context.getString(R.string.Logs_AccessOut_Description))
                    )
                }
            )
        },
        bottomBar = {
            if (logs?.isNotEmpty() == true) {
                // The footer is built only when logs is non-null and non-empty. A null list during
                // loading and an empty list both fail the "== true" test, so neither shows the
                // note.
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .padding(top = 10.dp, bottom = 30.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically) {

                    Text(

                        text = stringResource(R.string.Logs_AccessOut_MaxCount),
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



                //空值
                if(channel != null && logs != null) {

                    // Reached only once both values are loaded. An empty list then gets
                    // UbiEmptyDataView rather than the loading placeholder, so a loaded empty
                    // result looks different from one still pending.
                    if(logs.isNotEmpty()) {


                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The same channel goes to every row, so all dates in the list use
                            // that channel's computed timezone.
                            items(logs) { log ->
                                BuildRowOut(channel = channel, log = log)
                            }
                        }

                    } else {
                        //为空
                        UbiEmptyDataView()
                    }

                } else {
                    //加载中
                    UbiLoadingPlaceHolderView()
                }



        }
    }
}


/**
 * Draws one log as a rounded card with two rows separated by a divider. The top row holds the
 * label and size, and the bottom row holds the access id and creation time. It gets its Context
 * from LocalContext because computedLabel needs one.
 */
@Composable
fun BuildRowOut(channel: UbiChannel, log: UbiChannelAccessLog) {
    val context = LocalContext.current

    // Padding comes before background in the chain, so the 12dp side and 10dp vertical gaps stay
    // outside the drawn card and act as spacing between rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(vertical = 10.dp)
            .background(
                color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                shape = RoundedCornerShape(8.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            Text(
                text = log.computedLabel(context)
            )
            // The weighted spacer takes all leftover width, which pushes the size text to the
            // row's right end while the label stays at the start.
            Spacer(Modifier.weight(1f))
            Text(
                text = log.computedSize
            )
        }


        Divider()

        // The access id is shown with a leading hash; an accessId of 42 displays as "#42".
        val accessText = "#${log.accessId}"
        // Dates are shown in the channel's timezone, not the device's, so the same entry reads the
        // same time on any phone.
        val timeZone = channel.computedTimezone.toTimeZone()
        // A log with no createdAt shows an empty date. The access id still shows on the left.
        val dateText = log.createdAt?.ubiFormat(timezone = timeZone) ?:""

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            Text(
                style = TextStyle(fontSize = 12.sp),
                text = accessText
            )
            // Same spacer trick as the top row: the date is pushed to the right end opposite the
            // access id.
            Spacer(Modifier.weight(1f))
            Text(
                style = TextStyle(fontSize = 12.sp),
                text = dateText
            )
        }

    }

}
