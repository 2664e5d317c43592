/*
 * Draws a popup card for one loop-task list item that offers a single remove action. The class
 * captures everything the actions need at construction, and invoke() builds the Compose tree each
 * time it is called. Taps go two ways: the remove row builds a DeleteTaskAction from the scope,
 * scheduler list, item index, selection state, context and view model and runs it, while the card
 * itself runs ClearSelectionFromItemAction. Both actions receive the same selectedItemIndex state,
 * so either one works on the selection that the surrounding list shares with this card.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.loop

import android.content.Context
import androidx.compose.foundation.BorderStroke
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
 * index is the position in schedulers that the remove action is given; it is passed on unchanged,
 * so it has to refer to the list passed alongside it.
 */
class UbiLoopTasksListItemContent(private val selectedItemIndex: MutableState<Int?>, private val scope: CoroutineScope,
                                  private val schedulers: List<UbiScheduler>, private val index: Int, private val context: Context, private val ubiLoopTasksListViewModel: UbiLoopTasksListViewModel) {

                                    /**
                                     * As an operator, invoke lets a caller render the card with
                                     * call syntax on an instance, for example
                                     * UbiLoopTasksListItemContent(...)().
                                     */
                                    @Composable
                                    operator fun invoke() {
                                        // The border and the background use the same 8dp rounded
                                        // shape, so the fill follows the outline's corners; the
                                        // border is onSurface at 12% alpha, which gives a faint
                                        // 0.6dp edge.
                                        Box(contentAlignment = Alignment.TopStart, modifier = Modifier
                                            .size(150.dp, 48.dp)
                                            .border(
                                                BorderStroke(
                                                    0.6.dp, MaterialTheme.colors.onSurface.copy(alpha = 0.12f)
                                                ), RoundedCornerShape(8.dp)
                                            )
                                            .background(
                                                UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                                                RoundedCornerShape(8.dp)
                                            )
                                            .clickable {
                                                // A tap on the card outside the remove row closes the popup.
                                                ClearSelectionFromItemAction(selectedItemIndex)()
                                            }) {
                                            // The column stacks only the remove row, placed at the
                                            // top-left of the fixed 150 by 48dp card.
                                            Column(modifier=Modifier,verticalArrangement= Arrangement.Top,horizontalAlignment= Alignment.Start) {
                                                //1. 创建删除
                                                Row(modifier= Modifier
                                                    .fillMaxWidth()
                                                    .height(48.dp)
                                                    .clickable {
                                                        //2. 删除item
                                                        DeleteTaskAction(
                                                            scope,
                                                            schedulers,
                                                            index,
                                                            selectedItemIndex, context, ubiLoopTasksListViewModel)()
                                                    },horizontalArrangement= Arrangement.Center,
                                                    verticalAlignment=Alignment.CenterVertically) {
                                                    // The 10dp start padding keeps the label away from
                                                    // the left edge of the centred row.
                                                    Text(text=stringResource(id= R.string.Rule_Operation_Remove), modifier = Modifier.padding(start=10.dp))
                                                    // With a null content description, the icon adds no
                                                    // label of its own for accessibility services, so
                                                    // the text before it is the only label; it is tinted
                                                    // with the muted colour resource.
                                                    Icon(painter= painterResource(id=R.drawable.trash), contentDescription = null, modifier=Modifier.size(30.dp),tint=colorResource(id=R.color.melroRioMutedColor))
                                                }
                                            }
                                        }
                                    }
}
