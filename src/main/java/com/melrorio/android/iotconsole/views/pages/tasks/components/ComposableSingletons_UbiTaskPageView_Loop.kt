/*
 * Holds five reusable composable lambdas, each drawing one localized label with Text under a
 * RowScope receiver, the shape a Material Button content slot takes. They are mutable properties
 * of one object, so reassigning one changes it for every caller.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

// Button contents shared by the loop task page dialogs.
@Suppress("PrivatePropertyName", "UnusedReceiverParameter",
    "LocalVariableName"
)
internal object ComposableSingletonsUbiTaskPageView_Loop {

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
   * Same text and color as lambda_1; an OK label change must go into both.
   */
  internal var lambda_3: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.OK),
      color = UbiAppStyle.styleSheet.melroRioTextColor,
    )
  }

  /**
   * Same as lambda_2; keep both Cancel labels in step.
   */
  internal var lambda_4: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.Cancel),
      color = UbiAppStyle.styleSheet.melroRioTextColor,
    )
  }

  /**
   * Without a color argument, Submit takes the surrounding content color instead of
   * melroRioTextColor.
   */
  internal var lambda_5: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.Submit),
    )
  }

}
