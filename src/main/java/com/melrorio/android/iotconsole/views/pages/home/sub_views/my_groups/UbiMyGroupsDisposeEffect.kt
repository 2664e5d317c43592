package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Holds no state, so one shared instance serves every use.
 */
internal object UbiMyGroupsDisposeEffect : (DisposableEffectScope) -> DisposableEffectResult {
  override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
    // Clears the loaded groups when the view leaves the composition
    return UbiMyGroupsDisposeResult()
  }
}
