/*
 * Composable for the Submit label inside a button row. Unlike the other labels it sets no color,
 * so Text uses its default.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R

@Composable
fun RowScope.RuleSubmitButtonLabel() {
    Text(
        text = stringResource(R.string.Submit)
    )
}
