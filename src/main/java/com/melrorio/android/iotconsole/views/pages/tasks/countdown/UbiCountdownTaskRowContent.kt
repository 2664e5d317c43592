/*
 * Draws one row for a countdown task: a small bordered, rounded box holding a removal label and a
 * trash icon. A tap on the box runs ClearSelection on the shared selection state. A tap on the
 * inner row runs LaunchResetCountdownTask, which gets the scope, scheduler list, row index,
 * selection state, context and view model. Each call to invoke rebuilds the layout from the
 * constructor values.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.countdown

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
import androidx.compose.runtime.remember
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
 * Holds everything the click actions need. selectedItemIndex is state shared with the caller, and
 * index is this row's position in schedulers.
 */
class UbiCountdownTaskRowContent(private val selectedItemIndex: MutableState<Int?>,
                                 private val scope: CoroutineScope,
                                 private val schedulers: List<UbiScheduler>,
                                 private val index: Int,
                                 private val context: Context,
                                 private val viewModel: UbiCountdownTasksListViewModel) {
  @Composable
  operator fun invoke() {
    // The border and the background use the same 8 dp rounded shape, so the outline and the fill
    // line up at a fixed 150 by 48 dp size.
    var modifier = Modifier
      .size(150.dp, 48.dp)
      .border(BorderStroke(
        0.6.dp,
        MaterialTheme.colors.onSurface.copy(alpha = 0.12f)
      ),
        RoundedCornerShape(8.dp))
      .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor, RoundedCornerShape(8.dp))

    // Keyed on the state object, so the same action is reused across recompositions until a
    // different MutableState is passed in.
    val clearSelectionAction = remember(selectedItemIndex) { ClearSelection(selectedItemIndex) }
    Box(
      modifier = modifier.clickable(onClick = clearSelectionAction),
      contentAlignment = Alignment.TopStart) {
      Column(verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // The row fills the full width at 48 dp, the same as the box height, so it covers the
        // whole box area.
        Row(modifier = Modifier.fillMaxWidth()
          .height(48.dp)
          .clickable(onClick = LaunchResetCountdownTask(scope, schedulers, index, selectedItemIndex, context, viewModel)),
          horizontalArrangement = Arrangement.Center,
          verticalAlignment = Alignment.CenterVertically) {
         Text(
           stringResource(R.string.Rule_Operation_Remove),
           modifier = Modifier.padding(start = 10.dp)
         )
          // contentDescription is null, so the icon adds no accessibility label; the Text beside
          // it carries the meaning.
          Icon(
            painter = painterResource(R.drawable.trash),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = colorResource(R.color.melroRioMutedColor))
        }
      }
    }
  }
}
