/*
 * Disposal result that sets the top-level groups state to null when disposed.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups

import androidx.compose.runtime.DisposableEffectResult

class UbiMyGroupsDisposeResult : DisposableEffectResult {
  override fun dispose() {
    groups.value = null
  }
}
