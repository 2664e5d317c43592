/*
 * Composable for the OK label inside a button row, using the app's shared style sheet color so it
 * matches the other rule edit button labels.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

@Composable
fun RowScope.RuleOkTextButtonLabel() {
    Text(
        text = stringResource(R.string.OK), color = UbiAppStyle.styleSheet.melroRioTextColor
    )
}
