package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R

/**
 * Row content for a submit button's label, showing the localized Submit string.
 */
internal val submitButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.Submit))
}
