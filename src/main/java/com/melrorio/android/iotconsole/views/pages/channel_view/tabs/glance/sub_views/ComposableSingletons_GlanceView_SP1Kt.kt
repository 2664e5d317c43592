/*
 * Holds three reusable composable lambdas: one draws a Gauge for a UbiChannel, and two render the
 * gaugeLabel and gaugeDescription values as bold, top-padded text.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

@Suppress("ComposableLambdaParameterNaming","ComposableLambdaParameterPosition")
object ComposableSingletons_GlanceView_SP1Kt {
  /**
   * The channel argument is discarded, so every channel gets the same parameterless Gauge() call.
   */
  internal val `lambda-1`: @Composable (UbiChannel) -> Unit = {
      _ ->
    Gauge()
  }

  /**
   * Reads gaugeLabel.value each time this lambda composes.
   */
  internal val `lambda-2`: @Composable () -> Unit = {
    Text(
          gaugeLabel.value,
          modifier = Modifier.padding(top = 10.dp),
          style = TextStyle(
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold)
        )

  }

  /**
   * Matches lambda-2 except for the source value and the larger 32sp size.
   */
  internal val `lambda-3`: @Composable () -> Unit = {
    Text(
          gaugeDescription.value,
          modifier = Modifier.padding(top = 10.dp),
          style = TextStyle(
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold)
        )

  }

}
