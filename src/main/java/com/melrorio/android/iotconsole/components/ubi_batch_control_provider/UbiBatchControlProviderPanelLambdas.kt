/*
 * Reusable row content that shows the localized Submit string.
 */
package com.melrorio.android.iotconsole.components.ubi_batch_control_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R

/**
 * The RowScope receiver fits a row-scoped content slot, such as a button's.
 */
internal val lambda1:  @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.Submit)
    )
}
