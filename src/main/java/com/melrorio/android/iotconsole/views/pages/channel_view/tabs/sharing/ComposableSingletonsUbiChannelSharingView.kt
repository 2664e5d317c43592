/*
 * Holds two fixed composable lambdas that take a LazyItemScope receiver, so they can be passed as
 * item content to a lazy list: one draws a small secondary-colored caption padded 20dp from the
 * start, the other draws the empty-data view.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.sharing

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView

/**
 * As vals of an object, each lambda is built once on first access and reused by every caller, so
 * it holds no per-screen state.
 */
internal object ComposableSingletonsUbiChannelSharingView {
  // Header item for the list of accounts the channel is shared with.
  @JvmField
  val lambda_1: @Composable LazyItemScope.() -> Unit =
      
      { Text(
            text = stringResource(R.string.ChannelSharing_SharingToAccounts),
            modifier = Modifier.padding(start = 20.dp, top = 12.dp),
            color = MaterialTheme.colors.secondary,
            style = TextStyle(fontSize = 12.sp))
      }

  // Placeholder item shown when there is no sharing data.
  @JvmField
  val lambda_2: @Composable LazyItemScope.() -> Unit =
      
      { UbiEmptyDataView() }
}
