/*
 * Builds the body of a usage-logs panel as a composable lambda that runs inside an
 * AnimatedVisibilityScope, so a caller can place it in an animated container. The lambda stacks a
 * dismissible titled divider, a small gap, and then either a scrolling list of usage records or an
 * empty-data view.
 */
package com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.charts.components

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCardUsage

@Composable
internal fun UbiSIMCardUsageLogsProviderPanelContent(
  onClickDismiss: () -> Unit,

  dirty: Int,
  records: List<UbiSIMCardUsage.Record>,
  simCardUsage: UbiSIMCardUsage,
  context: Context
): @Composable
AnimatedVisibilityScope.() -> Unit = {
  Column(
    modifier =
      Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // The title row gets the dismiss callback, the usage and the context. The dismiss lambda is
    // remembered with onClickDismiss as its key, so it keeps one instance across recompositions
    // until the callback changes.
    UbiRoundDivider(
      mode = UbiRoundDividerMode.WithTitle,
      title = { UsageLogsRow(onClickDismiss, simCardUsage, context) },
      onClickDismiss = remember(onClickDismiss) { { onClickDismiss() } }
    )

    Spacer(modifier = Modifier.height(8.dp))

    // An empty records list shows UbiEmptyDataView in place of the list. Because records is
    // non-null, isNullOrEmpty works here as a plain empty check.
    if (!records.isNullOrEmpty()) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
          // BuildRecordView draws each record in list order, and the index is ignored.
          itemsIndexed(records) { _, item ->
            BuildRecordView(item)
          }
        }
      }
    } else {
      // no content
      UbiEmptyDataView()
    }
  }
}
