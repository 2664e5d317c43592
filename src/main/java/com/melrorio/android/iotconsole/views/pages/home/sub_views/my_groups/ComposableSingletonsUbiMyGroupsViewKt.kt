/*
 * Holds two reusable composable lambdas: the second builds a full-size lazy column that calls the
 * first as its single item.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView

// Shared composable lambdas used by UbiMyGroupsView: an empty-data placeholder centered in a list.
object ComposableSingletonsUbiMyGroupsView {
  /**
   * Takes LazyItemScope as its receiver so it can be passed directly as an item's content.
   */
  internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
    UbiEmptyDataView()
  }

  internal val lambda_2: @Composable () -> Unit = {
    LazyColumn(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // The column fills the whole size, so center arrangement puts this one item mid-screen.
      item(content = lambda_1)
    }
  }
}
