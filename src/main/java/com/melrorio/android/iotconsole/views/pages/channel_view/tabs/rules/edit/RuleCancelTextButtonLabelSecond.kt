/*
 * Second Cancel label for a button row. It shows the same string in the same style sheet color as
 * RuleCancelTextButtonLabel, so the two look identical.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

@Composable
fun RowScope.RuleCancelTextButtonLabelSecond() {
    Text(
        text = stringResource(R.string.Cancel), color = UbiAppStyle.styleSheet.melroRioTextColor
    )
}
