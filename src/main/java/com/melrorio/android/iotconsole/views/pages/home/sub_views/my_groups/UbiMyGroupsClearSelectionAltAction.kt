/*
 * Resets the selection the same way, setting the selected item index state to null.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups

import androidx.compose.runtime.MutableState

internal class UbiMyGroupsClearSelectionAltAction(private val selectedItemIndex: MutableState<Int?>) : () -> Unit {
  override fun invoke() {
    selectedItemIndex.value = null
  }
}
