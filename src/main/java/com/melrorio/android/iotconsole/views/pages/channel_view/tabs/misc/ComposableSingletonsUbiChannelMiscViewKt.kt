/*
 * Holds a stored composable for one lazy-list item that draws a header row: the sensor-slots
 * label, in the theme's secondary colour at 16sp, followed by a 20dp help button. The button's
 * title repeats that label and its body is the matching description string. The row fills the
 * item's width, is inset 10dp at the start and 12dp at the top, and centres both children
 * vertically.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton

/**
 * `lambda-1` is a val on an object, so it is built once and the same instance is reused by every
 * list that passes it as item content. Its LazyItemScope receiver means it can only run inside a
 * lazy list's item block.
 */
object ComposableSingletonsUbiChannelMiscViewKt {
  // Start of unnamed fun item block in androidx.compose.foundation.lazy.LazyListScope
  internal val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
      Row(modifier =
        Modifier.fillMaxWidth().padding(start = 10.dp, top = 12.dp),
      horizontalArrangement =
        Arrangement.Start, verticalAlignment =
        Alignment.CenterVertically, content = {
          Text(text =
            stringResource(R.string.Channel_SensorSlots),
          color = MaterialTheme.colors.secondary,
          fontSize = 16.sp)
          UbiHelpButton(title =
            stringResource(R.string.Channel_SensorSlots),
          content = HelpButtonContent.Text(text =
            stringResource(R.string.Channel_SensorSlots_Description)),
          size = 20.dp)
        })
  }
}
