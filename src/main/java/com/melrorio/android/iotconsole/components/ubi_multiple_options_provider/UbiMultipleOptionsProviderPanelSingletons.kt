/*
 * Holds a row-scoped composable lambda that draws the localized Submit label in the theme's
 * primaryVariant colour; as an object property, every access returns the same lambda instance.
 */
package com.melrorio.android.iotconsole.components.ubi_multiple_options_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R

object UbiMultipleOptionsProviderPanelSingletons {
    val lambda1: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.Submit),
            color = MaterialTheme.colors.primaryVariant
        )
    }
}
