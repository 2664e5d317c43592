/*
 * Defines button content for lambda_4 that shows the localized Cancel string in the shared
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
 * The body is identical to the block for lambda_2. Changing the label or color here leaves that
 * other Cancel button unchanged.
 */
internal val ComposableSingletonsUbiPeriodProviderPanelKt4: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.Cancel),
        color = UbiAppStyle.styleSheet.melroRioTextColor
    )
}
