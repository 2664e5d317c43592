/*
 * Shows a user's top-up transactions grouped by month, newest month first, with a pull-to-refresh
 * list inside a scaffold that has a back-navigating top bar. A single file-level state holder,
 * transactions, connects loading and display: loadData fills it, and UbiTopUpTransactionsView
 * recomposes from it. A null value means "not loaded yet" and shows a placeholder. An empty list
 * shows an empty-data view. Anything else is grouped with getGroupByMonth and drawn as one header
 * per month, via BuildGroup, followed by that month's rows, via BuildRow.
 */
package com.melrorio.android.iotconsole.views.pages.topups

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar
import com.melrorio.android.iotconsole.entities.finance.UbiTopUpTransaction
import com.melrorio.android.iotconsole.entities.finance.getGroupByMonth
import com.melrorio.android.iotconsole.extensions.ubiFormatYYYYMMSlang
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.PageHelper

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun UbiTopUpTransactionsView(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val scaffoldState = rememberScaffoldState()

    // Load data
    LaunchedEffect(key1 = Unit, block = {
        withContext(Dispatchers.IO) {
            // The load runs once each time the view enters composition, off the main thread, and
            // its result reaches the screen only through the transactions state that the body
            // below reads.
            loadData(context)
        }
    })

    DisposableEffect(key1 = Unit, effect = {
        onDispose {
            // Resetting to null on leaving means the next visit starts from the loading
            // placeholder rather than showing the list kept in the file-level state from an
            // earlier visit.
            transactions.value = null
        }
    })

    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            UbiNavigationBar(
                title = stringResource(id = R.string.TopUpTransactions),
                onNavigateBack = onNavigateBack,
            )
        }
    ) { pads ->
        PageHelper.BuildPullRefreshBox(
            modifier = Modifier
                .fillMaxSize()
                .padding(pads),
            onRefresh = {
                loadData(it)
            }
        ) {
            // Null is the loading state, distinct from an empty list, which is why the placeholder
            // and the empty view are separate branches.
            when (transactions.value) {
                null -> {
                    UbiLoadingPlaceHolderView()
                }

                else -> {
                    // The value is already known to be non-null here, so this check only separates
                    // an empty list from a populated one.
                    when (transactions.value.isNullOrEmpty()) {
                        true -> {
                            UbiEmptyDataView()
                        }

                        else -> {
                            // Months are map keys of type Date; sorting them descending puts the
                            // most recent month at the top, e.g. March before February before
                            // January.
                            val groupTransactions = transactions.value!!.getGroupByMonth()
                            val keys = groupTransactions.keys.sortedByDescending { it }

                            LazyColumn(
                                modifier = Modifier
                                    .padding(bottom = 16.dp)
                                    .fillMaxWidth()
                                    .fillMaxHeight(),
                                state = listState,
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // Each lazy item holds a whole month: its header and all of that
                                // month's rows together, so items are counted per month, not per
                                // transaction.
                                items(count = keys.size) {
                                    val date = keys[it]
                                    val dt: List<UbiTopUpTransaction>? = groupTransactions[date]

                                    // Keys come from the same map, so a lookup miss is not
                                    // expected; the guard just skips such a month instead of
                                    // forcing a non-null value.
                                    if (dt != null) {
                                        BuildGroup(date, dt)
                                    }
                                }

                                // A trailing empty box adds 40dp of blank space after the last
                                // month.
                                item {
                                    Box(
                                        modifier = Modifier
                                            .padding(start = 16.dp, top = 8.dp, bottom = 8.dp)
                                            .size(width = 8.dp, height = 40.dp)
                                    )
                                }
                            }
                        }
                    }

                }
            }
        }

    }
}

@Composable
fun BuildRow(transaction: UbiTopUpTransaction) {
    UbiTopUpTransactionsViewItemRow(
        transaction = transaction
    )
}

/**
 * Draws the month header (a rounded blue bar, the formatted month and a fixed-size spacer) on a
 * bordered, rounded background, then emits one row per transaction under it.
 */
@Composable
fun BuildGroup(date: Date, transactions: List<UbiTopUpTransaction>) {
    val context = LocalContext.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(BorderStroke(0.6.dp, MaterialTheme.colors.onSurface.copy(alpha = 0.12f)))
            .background(
                color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                shape = RoundedCornerShape(8.dp)
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .padding(start = 10.dp)
                .height(48.dp)
                .padding(top = 3.dp, bottom = 3.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(8.dp)
            ) {
                // Each radius is half the 8dp bar width, so 4dp, which makes the bar's ends fully
                // rounded.
                val indicatorSize = Size(8.dp.toPx() / 2, 8.dp.toPx() / 2)

                drawRoundRect(
                    color = Color(context.getColor(R.color.melroRioBlueColor)),
                    size = Size(8.dp.toPx(), size.height),
                    cornerRadius = CornerRadius(indicatorSize.width, indicatorSize.height)
                )
            }
        }
        Text(
            text = date.ubiFormatYYYYMMSlang(),
            modifier = Modifier.weight(1f).padding(start = 10.dp),
            style = TextStyle(fontSize = 16.sp)
        )
        // An 8dp by 40dp box closes the header row after the weighted title, so the title takes
        // the remaining width.
        Box(
            modifier = Modifier
                .padding(start = 16.dp, top = 8.dp, bottom = 8.dp)
                .size(width = 8.dp, height = 40.dp)
        )
    }

    transactions.forEach {
        BuildRow(transaction = it)
    }
}

/**
 * Shared by every call in this file and kept for the process lifetime, not per composition; null
 * means nothing has been loaded since the last reset.
 */
private val transactions = mutableStateOf<List<UbiTopUpTransaction>?>(null)

/**
 * Called both from the initial LaunchedEffect and from pull-to-refresh; both paths write to the
 * same state.
 */
suspend fun loadData(context: Context) {
    try {
        transactions.value = UbiTopUpTransaction.listAppleTransactions(context = context)
    } catch (ex: Exception) {
        // On failure the state keeps its previous value: after an earlier load that is the old
        // list, and on a first load it stays null, so the placeholder remains.
        UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
    }
}
