/*
 * Defines button content for lambda_3 that shows the localized OK string in the shared
 * stylesheet's text color.
 */
package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material.Text
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * The body is identical to the block for lambda_1. Changing the label or color here leaves that
 * other OK button unchanged.
 */
internal val ComposableSingletonsUbiPeriodProviderPanelKt3: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.OK),
        color = UbiAppStyle.styleSheet.melroRioTextColor
    )
}
