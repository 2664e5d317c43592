package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R

import kotlin.jvm.functions.Function3

/**
 * A shared Next label for the Next button.
 */
internal object ComposableSingletonsUbiPeriodProviderPanelKt5 :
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
                // This key must equal the key of lambda_5.
                traceEventStart(
                    -2071590917,
                    changed,
                    -1,
                    "com.melrorio.android.iotconsole.components.ubi_period_provider.ComposableSingletons\$UbiPeriodProviderPanelKt.lambda-5.<anonymous> (UbiPeriodProviderPanel.kt:596)"
                )
            }
            // No color is passed here, unlike the OK and Cancel labels, so Text uses its default
            // color.
            Text(
                text = stringResource(id = R.string.Next)
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
