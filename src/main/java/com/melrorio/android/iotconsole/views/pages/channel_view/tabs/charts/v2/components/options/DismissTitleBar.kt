/*
 * Draws a full-width bar in the primary colour with the options title on one line, and calls the
 * stored dismiss callback when the user drags down on it; invoking the instance inside a
 * composition emits the bar.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

class DismissTitleBar(private val onClickDismiss: () -> Unit) {
	@Composable
	operator fun invoke() {
		// The background comes before padding, so it also fills the 8dp edge. pointerInput comes
		// after padding, so drags are detected only inside that edge.
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.background(colorResource(R.color.melroRioPrimaryColor))
				.padding(8.dp)
				.pointerInput(Unit) {
					// A downward drag dismisses the panel
					detectVerticalDragGestures { _, dragAmount ->
						if (dragAmount > 0)
							// This runs on every move event with a positive (downward) delta, so
							// one drag can call onClickDismiss several times.
							onClickDismiss()

					}
				}
			,
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.Top
		) {
			// Long titles are cut to one line with an ellipsis.
			Text(
				stringResource(R.string.UbiChartView_Options),
				color = MaterialTheme.colors.primaryVariant,
				fontSize = 14.sp,
				overflow = TextOverflow.Ellipsis,
				maxLines = 1
			)
			// Takes up the width left after the title, keeping the title at the start.
			Spacer(Modifier.weight(1f))
		}
	}
}
