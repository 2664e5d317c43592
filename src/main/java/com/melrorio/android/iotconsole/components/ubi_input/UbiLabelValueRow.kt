/*
 * Draws one full-width tappable row with a single-line label on the left, an optional help button
 * beside it, and a right-aligned single-line value, with an optional divider underneath. The
 * actionEnabled flag decides two things: whether a tap reaches onClick, and whether a forward
 * chevron appears after the value. The row and the divider are sibling composables, so they are
 * placed by the caller's parent layout.
 */
package com.melrorio.android.iotconsole.components.ubi_input

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

@Composable
fun UbiLabelValueRow(
  label: String,
  value: String,
  @StringRes description: Int = 0,
  bottomBorderVisible: Boolean = true,
  actionEnabled: Boolean = true,
  onClick: (() -> Unit)? = null,
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(enabled = actionEnabled) {
        // The clickable is already disabled when actionEnabled is false, so this check repeats
        // that guard. A null onClick makes a tap do nothing.
        if (actionEnabled) onClick?.invoke()
      }
      .padding(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = label,
      modifier = Modifier.wrapContentWidth(),
      color = MaterialTheme.colors.secondary,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )

    // A zero resource id means there is no help text to show
    if (description != 0) {
      UbiHelpButton(
        title = label,
        content = HelpButtonContent.Text(stringResource(description)),
      )
    }

    // A Spacer sized by widthIn(min = 20.dp) keeps a gap of at least 20dp between the label group
    // and the value.
    Spacer(Modifier.widthIn(min = 20.dp))

    // Weight makes the value measured last, taking whatever width the unweighted label, help
    // button, spacer and chevron leave. TextAlign.End then pushes it against the chevron or the
    // right edge.
    Text(
      text = value,
      modifier = Modifier.weight(1f),
      color = UbiAppStyle.styleSheet.melroRioTextColor,
      overflow = TextOverflow.Ellipsis,
      textAlign = TextAlign.End,
      maxLines = 1,
    )

    if (actionEnabled) {
      Icon(
        painter = painterResource(R.drawable.chevron_forward),
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = MaterialTheme.colors.secondary,
      )
    }
  }

  // The divider sits below the Row, not inside it. Its 12dp horizontal inset matches the row's
  // padding.
  if (bottomBorderVisible) {
    Divider(modifier = Modifier.padding(horizontal = 12.dp))
  }
}
