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
 * A shared OK label, separate from lambda_1 because it is registered under its own key.
 */
internal object ComposableSingletonsUbiPeriodProviderPanelKt3 :
    Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        // The body is skipped only when the masked bits equal 0x10 and the composer can skip.
        if (changed and 0x51 != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                // This key must equal the one used for lambda_3.
                traceEventStart(
                    631661804,
                    changed,
                    -1,
                    "com.melrorio.android.iotconsole.components.ubi_period_provider.ComposableSingletons\$UbiPeriodProviderPanelKt.lambda-3.<anonymous> (UbiPeriodProviderPanel.kt:341)"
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
            // Skipping leaves the earlier OK text in place.
            composer.skipToGroupEnd()
        }
    }
}
