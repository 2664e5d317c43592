package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

import kotlin.jvm.functions.Function3

/**
 * A single shared, stateless OK label with no inputs.
 */
internal object ComposableSingletonsUbiPeriodProviderPanelKt1 :
    Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        // The body runs unless the change bits masked by 0x51 equal exactly 0x10 while the
        // composer can skip.
        if (changed and 0x51 != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                // This key must match the key lambda_1 is registered with.
                traceEventStart(
                    -2130990114,
                    changed,
                    -1,
                    "com.melrorio.android.iotconsole.components.ubi_period_provider.ComposableSingletons\$UbiPeriodProviderPanelKt.lambda-1.<anonymous> (UbiPeriodProviderPanel.kt:241)"
                )
            }
            Text(
                text = stringResource(id = R.string.OK),
                color = UbiAppStyle.styleSheet.melroRioTextColor
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the previously composed OK label unchanged.
            composer.skipToGroupEnd()
        }
    }
}
