package com.melrorio.android.iotconsole.views.pages.tasks.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

// Button contents shared by the schedule task page dialogs.
@Suppress("PrivatePropertyName", "UnusedReceiverParameter",
    "LocalVariableName"
)
/**
 * Members are vars, so reassigning one changes that button for every dialog that reads it.
 */
internal object ComposableSingletonsUbiTaskPageView_Schedule {

  internal var lambda_1: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.OK),
      color = UbiAppStyle.styleSheet.melroRioTextColor,
    )
  }

  internal var lambda_2: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.Cancel),
      color = UbiAppStyle.styleSheet.melroRioTextColor,
    )
  }

  /**
   * No color is passed here, so Submit falls back to the surrounding content color rather than
   * melroRioTextColor.
   */
  internal var lambda_3: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.Submit),
    )
  }

}
