/*
 * Keeps four prebuilt composable lambdas as fields of a singleton object, so each is created once.
 * The two with a RowScope receiver show localized labels at 18 sp. The two without a receiver draw
 * a small icon or an empty spacer.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

object ComposableSingletonsUbiSearchProviderPanel {
  /**
   * Fixed white at 18 sp, unlike lambda2, which takes the style sheet's text colour.
   */
  internal val lambda1: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.Search), color = Color.White, fontSize = 18.sp)
  }

  /**
   * The label colour is read from UbiAppStyle.styleSheet each time this runs, so it follows that
   * shared style instead of staying fixed.
   */
  internal val lambda2: @Composable RowScope.() -> Unit = {
    Text(stringResource(id =
        R.string.UbiSearchProvider_Section_Reset), color =
        UbiAppStyle.styleSheet.melroRioTextColor, fontSize = 18.sp)
  }

  /**
   * A null contentDescription marks the chevron as decorative for accessibility, and its size is
   * fixed at 14 dp here.
   */
  internal val lambda3: @Composable () -> Unit = {
    Icon(painterResource(id = R.drawable.chevron_left), contentDescription = null, modifier =
        Modifier.size(14.dp))
  }

  /**
   * A zero-width spacer takes no room, so it fills a slot with nothing visible.
   */
  internal val lambda4: @Composable () -> Unit = { Spacer(modifier = Modifier.width(0.dp)) }
}
