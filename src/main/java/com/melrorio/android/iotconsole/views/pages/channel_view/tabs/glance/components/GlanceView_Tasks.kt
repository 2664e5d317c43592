/*
 * Shows a channel's task summary as three equal-width tiles for scheduled, loop and countdown
 * tasks. Each tile opens its own task route for the channel when tapped and carries a badge with
 * the number of enabled tasks of that kind. On first composition a coroutine calls loadSchedulers,
 * which fetches the channel's schedulers on the IO dispatcher, counts them per kind and hands the
 * counts back through a callback that replaces the tasksStatics state. Each tile measures its own
 * width in Dp into a separate state variable, which its badge uses for placement. Shared channels
 * skip both the fetch and the tiles, and developers see a notice instead.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_badge.UbiBadge
import com.melrorio.android.iotconsole.entities.account.isDeveloper
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.listSchedulers
import com.melrorio.android.iotconsole.entities.scheduler.SchedulerStatus
import com.melrorio.android.iotconsole.entities.scheduler.SchedulerType
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun GlanceView_Tasks(
    modifier: Modifier = Modifier,
    channel: UbiChannel,
    onNavigate: (String) -> Unit
) {
    // The context is captured here because LocalContext can only be read during composition, and
    // the LaunchedEffect block and loadSchedulers need it later for the scheduler request and the
    // error dialog.
    val context = LocalContext.current

    // 部件1相关（定时任务）
    var parentWidth1Dp by remember { mutableStateOf(0.dp) } // 父容器宽度（Dp），用于计算徽章位置
    // 部件2相关（循环任务）
    var parentWidth2Dp by remember { mutableStateOf(0.dp) } // 父容器宽度（Dp），用于计算徽章位置
    // 部件3相关（计时器）
    var parentWidth3Dp by remember { mutableStateOf(0.dp) } // 父容器宽度（Dp），用于计算徽章位置
    // 顶层相关
    var tasksStatics by remember { mutableStateOf(TasksStatics.getEmpty()) }

    // 执行UI显示的异步操作 ////////////////////////////////////

    // logic functions
    LaunchedEffect(Unit){
        // Shared channels never load, so tasksStatics stays at TasksStatics.getEmpty() and no request
        // is made for them.
        if (!channel.sharedAccessMark){
            // The effect is keyed on Unit, so it runs once each time this composable enters
            // composition and is cancelled when it leaves. Passing a different channel to an
            // instance that is already composed does not restart the load.
            loadSchedulers(
                context = context, state = { tasksStatics = it }, channel = channel
            )
        }
    }

    // ui functions
    val density = LocalDensity.current
    // The first branch tests the negated flag, so it handles channels that are not shared, and
    // else handles shared ones.
    when {
        // disallow shared user
        !channel.sharedAccessMark -> {
            // IntrinsicSize.Max on this row, together with fillMaxHeight on each tile, makes all
            // three tiles as tall as the tallest one, so a label that wraps stretches the other
            // borders to match. The equal 0.33 weights split the free width into thirds. The 6dp
            // end, 6dp both sides and 6dp start paddings leave 12dp between neighbouring tiles.
            Row(modifier = modifier
                .padding(top = 20.dp)
                .height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {

                // 部件1（定时任务）
                Row(modifier = Modifier
                    .weight(0.33f)
                    .fillMaxHeight()
                    .padding(end = 6.dp), // 中间间隔
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This Box reports its laid-out width in pixels, which is converted to Dp for
                    // the badge. Until the first layout pass the width stays 0.dp, and writing the
                    // state here triggers one more recomposition. For example, a 330 px box at
                    // density 3.0 gives 110.dp.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .onGloballyPositioned {
                                // 获取父容器的像素宽度，并转换为Dp
                                with(density) {
                                    parentWidth1Dp = it.size.width.toDp()
                                }
                            },
                        contentAlignment = Alignment.TopStart // 指定子容器在顶层左上角对齐
                    ) {
                        // The border comes before the paddings, so the rounded outline wraps the
                        // whole tile and the 18dp vertical padding sits inside it.
                        Row(modifier = Modifier
                            .fillMaxSize()
                            .border(
                                border = BorderStroke(
                                    0.6.dp, MaterialTheme.colors.onSurface.copy(0.12f)
                                ), shape = RoundedCornerShape(16.dp)
                            )
                            .padding(start = 10.dp, end = 12.dp)
                            .padding(vertical = 18.dp) // 内边距
                            .clickable {
                                // The route is built from channelId. Each tile uses a different
                                // route: schedule here, loop in the second tile and countdown in
                                // the third.
                                onNavigate(
                                    UbiNavRoute.viewScheduleTasks.url(channel.channelId)
                                )
                            },
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.calendar),
                                contentDescription = null,
                                modifier = Modifier.width(14.dp),
                                colorFilter = ColorFilter.tint(colorResource(id = R.color.melroRioBlueColor))
                            )
                            Text(
                                text = stringResource(R.string.Scheduler_Type_Schedule),
                                modifier = Modifier.padding(start = 6.dp),
                                color = colorResource(id = R.color.melroRioBlueColor),
                                textAlign = TextAlign.Center,
                                style = TextStyle(fontSize = 14.sp)
                            ) // 内容
                        }
                        // The badge is declared after the tile Row inside a TopStart Box, so it
                        // draws over the tile's top-left corner. It shows the schedule count,
                        // which stays at the TasksStatics.getEmpty() value if the load fails.
                        UbiBadge(
                            value = tasksStatics.schedule,
                            parentWidthDp = parentWidth1Dp
                        )
                    }
                }

                // 部件2（循环任务）
                Row(modifier = Modifier
                    .weight(0.33f)
                    .fillMaxHeight()
                    .padding(start = 6.dp, end = 6.dp), // 中间间隔
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This is the same measurement as in the first tile, but it goes into its own
                    // state variable so each badge is placed against its own tile's width.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .onGloballyPositioned {
                                // 获取父容器的像素宽度，并转换为Dp
                                with(density) {
                                    parentWidth2Dp = it.size.width.toDp()
                                }
                            },
                        contentAlignment = Alignment.TopStart // 指定子容器在顶层左上角对齐
                    ) {
                        // Unlike the outer tiles, which use 10dp on their outer edge and 12dp on
                        // the inner one, this middle tile pads 12dp on both sides.
                        Row(modifier = Modifier
                            .fillMaxSize()
                            .border(
                                border = BorderStroke(
                                    0.6.dp, MaterialTheme.colors.onSurface.copy(0.12f)
                                ), shape = RoundedCornerShape(16.dp)
                            )
                            .padding(horizontal = 12.dp, vertical = 18.dp) // 内边距
                            .clickable {
                                onNavigate(
                                    UbiNavRoute.viewLoopTasks.url(channel.channelId)
                                )
                            },
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.repeat),
                                contentDescription = null,
                                modifier = Modifier.width(14.dp), // 大小
                                colorFilter = ColorFilter.tint(colorResource(id = R.color.melroRioBlueColor))
                            )
                            Text(
                                text = stringResource(R.string.Scheduler_Type_Loop),
                                modifier = Modifier.padding(start = 6.dp),
                                color = colorResource(id = R.color.melroRioBlueColor),
                                textAlign = TextAlign.Center,
                                style = TextStyle(fontSize = 14.sp)
                            ) // 内容
                        }
                        // The loop badge counts both Loop and LoopX schedulers, because
                        // loadSchedulers merges those two types into one number.
                        UbiBadge(
                            value = tasksStatics.loop,
                            parentWidthDp = parentWidth2Dp
                        )
                    }
                }

                // 部件3（计时器）
                Row(modifier = Modifier
                    .weight(0.33f)
                    .fillMaxHeight()
                    .padding(start = 6.dp), // 中间间隔
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This is the third measurement, again kept separate so the countdown badge
                    // does not use another tile's width.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .onGloballyPositioned {
                                // 获取父容器的像素宽度，并转换为Dp
                                with(density) {
                                    parentWidth3Dp = it.size.width.toDp()
                                }
                            },
                        contentAlignment = Alignment.TopStart // 指定子容器在顶层左上角对齐
                    ) {
                        Row(modifier = Modifier
                            .fillMaxSize()
                            .border(
                                border = BorderStroke(
                                    0.6.dp, MaterialTheme.colors.onSurface.copy(0.12f)
                                ), shape = RoundedCornerShape(16.dp)
                            )
                            .padding(start = 12.dp, end = 10.dp)
                            .padding(vertical = 18.dp) // 内边距
                            .clickable {
                                onNavigate(
                                    UbiNavRoute.viewCountdownTasks.url(channel.channelId)
                                )
                            },
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.timer),
                                contentDescription = null,
                                modifier = Modifier.width(14.dp),
                                colorFilter = ColorFilter.tint(colorResource(id = R.color.melroRioBlueColor))
                            )
                            Text(
                                text = stringResource(R.string.Scheduler_Type_Countdown),
                                modifier = Modifier.padding(start = 6.dp),
                                color = colorResource(id = R.color.melroRioBlueColor),
                                textAlign = TextAlign.Center,
                                style = TextStyle(fontSize = 14.sp)
                            ) // 内容
                        }
                        // The countdown count only includes schedulers whose status is Enabled, so
                        // a channel whose countdowns are all in another status shows the empty
                        // value here.
                        UbiBadge(
                            value = tasksStatics.countdown,
                            parentWidthDp = parentWidth3Dp
                        )
                    }
                }
            }
        }

        else -> {
            // disallow shared case
            val account = UbiAuthService.shared().currentAccount.collectAsState().value
            // currentAccount is collected as Compose state, so this branch recomposes when the
            // signed-in account changes. With no account, or an account that is not a developer,
            // nothing is rendered for a shared channel.
            if (account != null) {
                if (account.isDeveloper) {
                    // Only developers get this plain-text notice, which explains why the tiles are
                    // missing.
                    UbiMessagePanel(
                        message = "Developer: Tasks not shown because not supported in share mode."
                    )
                }
            }
        }
    }
}

/**
 * Fetches the channel's schedulers and reports how many are enabled for each kind through the
 * state callback. It never touches Compose state directly, so the caller decides where the counts
 * go.
 */
private suspend fun loadSchedulers(
    context: Context, state: (TasksStatics) -> Unit, channel: UbiChannel
) {
    try {
        // listSchedulers runs on the IO dispatcher. When it finishes, execution resumes on the
        // caller's context, which is the LaunchedEffect's composition scope, so the counting and
        // the state callback run back on that context.
        val schedulers = withContext(Dispatchers.IO) {
            channel.listSchedulers(context)
        }
        // Report
        val schedule = schedulers.filter { item ->
            item.s_type == SchedulerType.Schedule && item.s_status == SchedulerStatus.Enabled
        }.size
        // Each count keeps only items that match the type and whose status is Enabled. For
        // example, given a Schedule item that is Enabled, a Loop item that is Enabled, a LoopX
        // item that is Enabled and a Countdown item in any other status, the counts come out as
        // schedule 1, loop 2 and countdown 0.
        val countdown = schedulers.filter { item ->
            item.s_type == SchedulerType.Countdown && item.s_status == SchedulerStatus.Enabled
        }.size
        // LoopX is counted together with Loop, so both appear under the single loop tile.
        val loop = schedulers.filter { item ->
            (item.s_type == SchedulerType.Loop || item.s_type == SchedulerType.LoopX) && item.s_status == SchedulerStatus.Enabled
        }.size
        // The counts are passed in the order schedule, loop, countdown. The callback replaces
        // tasksStatics in GlanceView_Tasks, which recomposes all three badges at once.
        state(TasksStatics(schedule, loop, countdown))
    } catch (e: Exception) {
        // Any exception thrown while listing or counting is shown through the app's error dialog.
        // The state callback is not called in that case, so the badges keep their previous values,
        // which are the empty statistics on a first load.
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}
