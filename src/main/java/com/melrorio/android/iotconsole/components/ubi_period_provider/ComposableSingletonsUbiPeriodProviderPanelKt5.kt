/*
 * Defines button content for lambda_5 that shows the localized Next string.
 */
package com.melrorio.android.iotconsole.components.ubi_period_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material.Text
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R

/**
 * Unlike the other four label blocks, this one passes no color, so Text falls back to its default
 * content color.
 */
internal val ComposableSingletonsUbiPeriodProviderPanelKt5: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.Next)
    )
}
