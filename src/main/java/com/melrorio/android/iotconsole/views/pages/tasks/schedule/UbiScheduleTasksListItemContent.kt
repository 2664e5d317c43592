/*
 * Draws the action panel for one schedule entry in a task list: a 150 by 48 dp bordered, rounded
 * box holding a single row with a remove label and a trash icon. A tap on the box builds a
 * ClearSelectionOnClick and a tap on the row builds a DeleteScheduleClickAction. Both receive the
 * same selectedItemIndexDelegate, so this panel and the actions share the list's selection state.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.schedule

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor values are captured once and handed to the click actions, so a panel built for
 * one index keeps that index and list until it is rebuilt.
 */
internal class UbiScheduleTasksListItemContent(
    private val selectedItemIndexDelegate: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val schedulers: List<UbiScheduler>,
    private val index: Int,
    private val context: Context,
    private val ubiScheduleTasksListViewModel: UbiScheduleTasksListViewModel
) {
    @Composable
    operator fun invoke() {
        // The border width is 1.dp * 0.6f, which is 0.6 dp. The fill and the border use the same 8
        // dp rounded shape so their corners match.
        Box(
            modifier = Modifier
                .size(150.dp, 48.dp)
                .border(
                    1.dp * 0.6f,
                    MaterialTheme.colors.onSurface.copy(alpha = 0.12f),
                    RoundedCornerShape(8.dp)
                )
                .background(
                    UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                    RoundedCornerShape(8.dp)
                )
                .clickable { ClearSelectionOnClick(selectedItemIndexDelegate)() }) {
            Column {

                // The row fills the box's width and has the same 48 dp height, so it overlaps the
                // whole box area.
                Row(
                    // Center the icon and the text within the row
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clickable {
                            // A new action object is built on each tap and invoked at once, using
                            // the list, index, selection state and view model held by this object.
                            DeleteScheduleClickAction(scope,
                                schedulers,
                                index,
                                selectedItemIndexDelegate,
                                context,
                                ubiScheduleTasksListViewModel)()
                        }
                ) {
                    Text(
                        text = stringResource(R.string.Rule_Operation_Remove),
                        modifier = Modifier.padding(start = 10.dp),
                    )
                    // With contentDescription set to null, accessibility services skip the icon,
                    // and the text beside it carries the meaning.
                    Icon(
                        painter = painterResource(id = R.drawable.trash),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = colorResource(id = R.color.melroRioMutedColor),
                    )
                }
            }
        }
    }
}
