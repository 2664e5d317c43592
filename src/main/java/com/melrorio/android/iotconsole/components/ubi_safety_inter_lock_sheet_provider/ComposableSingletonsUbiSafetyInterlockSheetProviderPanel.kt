/*
 * A single shared composable row-content lambda that shows the localized Submit string as text,
 * usable as a button label.
 */
package com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Suppress("ktlint")
internal val `lambda-1`: @Composable RowScope.() -> Unit = {
    Text(stringResource(com.melrorio.android.iotconsole.R.string.Submit))
}
