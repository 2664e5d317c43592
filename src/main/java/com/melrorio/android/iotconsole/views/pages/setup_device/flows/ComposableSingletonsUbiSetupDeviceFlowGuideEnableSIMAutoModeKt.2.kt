/*
 * Holds one shared composable lambda taking a RowScope; its body emits no content, and its only
 * work is the recomposition skip check.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$UbiSetupDeviceFlowGuideEnableSIMAutoModeKt` {
  @Suppress("UNCHECKED_CAST")
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -1411610122,
          false,
      ) { _: RowScope, composer: Composer, changed: Int ->
    // Skip this group when its inputs are unchanged
    if ((changed and 17) == 16 && composer.skipping) {
      // With changed = 16, masking by 17 gives 16, so the group is skipped when the composer
      // allows it; changed = 17 gives 17 and falls through.
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

}
