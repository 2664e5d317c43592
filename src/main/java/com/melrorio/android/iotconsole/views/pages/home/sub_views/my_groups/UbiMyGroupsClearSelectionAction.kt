/*
 * Clears the selected list item by setting the shared selection index state to null.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups

import androidx.compose.runtime.MutableState

internal class UbiMyGroupsClearSelectionAction(private val selectedItemIndex: MutableState<Int?>) : () -> Unit {
  override fun invoke() {
    selectedItemIndex.value = null
  }
}
