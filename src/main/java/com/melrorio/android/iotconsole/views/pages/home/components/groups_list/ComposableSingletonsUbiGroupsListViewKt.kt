/*
 * Holds one composable lambda for a lazy-list item, created once in this singleton, that calls
 * EmptyList().
 */
package com.melrorio.android.iotconsole.views.pages.home.components.groups_list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object ComposableSingletonsUbiGroupsListView {
  internal val lambda1: @Composable LazyItemScope.() -> Unit = { EmptyList() }
}
