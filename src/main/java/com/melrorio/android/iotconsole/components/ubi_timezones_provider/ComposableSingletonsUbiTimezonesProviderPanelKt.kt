/*
 * Holds two composable lambdas as fields of one object, so each is built once and the same
 * instance is reused on every use. The first is a RowScope slot that draws one line of 16sp text
 * from a string resource in the theme's primaryVariant color, ellipsized when it overflows. The
 * second draws a drawable-resource icon sized by scaledSize(), with a null content description so
 * accessibility services treat it as decorative.
 */
package com.melrorio.android.iotconsole.components.ubi_timezones_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.extensions.scaledSize

/**
 * Both fields are internal, so only code in this module can reference them.
 */
object ComposableSingletonsUbiTimezonesProviderPanelKt {
  // Label of the "Next" button
  internal val `lambda-1`: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(
        id = R.string.Next
      ),
      color = MaterialTheme.colors.primaryVariant,
      fontSize = 16.sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
  }

  // Search icon
  internal val `lambda-2`: @Composable () -> Unit = {
    Icon(
      painter = painterResource(
        id = R.drawable.magnifyingglass
      ),
      contentDescription = null,
      modifier = Modifier.size(
          scaledSize()
        ),
    )
  }
}
