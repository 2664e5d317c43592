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
 * A shared Cancel label, separate from lambda_2 because it uses its own key.
 */
internal object ComposableSingletonsUbiPeriodProviderPanelKt4 :
    Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        // The body recomposes unless the bits masked by 0x51 equal 0x10 and the composer can skip.
        if (changed and 0x51 != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                // This key must equal the one used for lambda_4.
                traceEventStart(
                    -1557231958,
                    changed,
                    -1,
                    "com.melrorio.android.iotconsole.components.ubi_period_provider.ComposableSingletons\$UbiPeriodProviderPanelKt.lambda-4.<anonymous> (UbiPeriodProviderPanel.kt:353)"
                )
            }
            Text(
                text = stringResource(id = R.string.Cancel),
                color = UbiAppStyle.styleSheet.melroRioTextColor
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the earlier Cancel text.
            composer.skipToGroupEnd()
        }
    }
}
