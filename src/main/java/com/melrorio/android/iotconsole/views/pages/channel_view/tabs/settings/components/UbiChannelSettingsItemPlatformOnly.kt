/*
 * Builds one read-only settings row from a product profile feature. The label is resolved against
 * the composition's context, and the help text is one fixed string resource shared by every
 * feature shown this way.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile

/**
 * Row for a feature that the product constraints leave to the platform: it shows the feature's
 * label and a help button telling why it cannot be edited here. It has no click action.
 */
@Composable
fun UbiChannelSettingsItemPlatformOnly(
    feature: UbiProductProfile.Feature,
) {
    val context = LocalContext.current
    // Resolved once and used both as the row text and as the help dialog's title, so the two
    // always match.
    val label = feature.label(context)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f makes the label fill all width the help button leaves, so the Center
        // arrangement has no visible effect and the button stays at the row's right end.
        Text(
            modifier = Modifier.weight(1f),
            text = label,
            color = MaterialTheme.colors.secondary,
            fontSize = 16.sp,
            textAlign = TextAlign.Start
        )
        UbiHelpButton(
            title = label,
            content = HelpButtonContent.Text(stringResource(id = R.string.Channel_Settings_PlatformOnly_Description)),
            size = 20.dp
        )
    }
}
