/*
 * Holds one composable lambda, created once in this singleton, that draws the icon of
 * UbiHomeNavItem.MySimCards at 25 dp.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.home.UbiHomeNavItem

object ComposableSingletonsUbiSearchProviderPanel_ModEntries {
  /**
   * The tint comes from the shared style sheet's text colour, and the null description leaves the
   * icon without an accessibility label.
   */
  internal val lambda1: @Composable () -> Unit = {
    Icon(painterResource(UbiHomeNavItem.MySimCards.icon),
        contentDescription = null, modifier = Modifier.size(25.dp), tint =
        UbiAppStyle.styleSheet.melroRioTextColor)
  }
}
