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
 * A single shared, stateless Cancel label that reads nothing from scope.
 */
internal object ComposableSingletonsUbiPeriodProviderPanelKt2 :
    Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        // The body is skipped only when the masked bits equal 0x10 and the composer permits
        // skipping.
        if (changed and 0x51 != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                // This key must equal the key given to lambda_2.
                traceEventStart(
                    -1123920356,
                    changed,
                    -1,
                    "com.melrorio.android.iotconsole.components.ubi_period_provider.ComposableSingletons\$UbiPeriodProviderPanelKt.lambda-2.<anonymous> (UbiPeriodProviderPanel.kt:253)"
                )
            }
            Text(
                text = stringResource(id = R.string.Cancel),
                color = UbiAppStyle.styleSheet.melroRioTextColor
            )
            // The same trace check guards both calls, so start and end stay paired.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
