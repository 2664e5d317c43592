/*
 * Draws a full-width, centred row in a lazy list that runs the auto-detect callback when tapped.
 * The click handler is a RegionsPanelAutoDetectClick held by remember, keyed on the callback, so a
 * new wrapper is made only when a different callback instance arrives.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

@Composable
internal fun LazyItemScope.RegionsPanelAutoDetectItem(onClickAutoDetect: () -> Unit) {
    // Modifier order matters here: padding comes first, so clicks and the ripple cover only the
    // area inside the padding.
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 16.dp)
            .fillMaxWidth()
            .clickable(onClick = remember(onClickAutoDetect) { RegionsPanelAutoDetectClick(onClickAutoDetect) }),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // The label comes from a string resource, so it follows the device locale.
        Text(
            text = stringResource(id = R.string.Login_Regions_AutoDetect),
            modifier = Modifier,
            color = colorResource(R.color.melroRioPrimaryColor),
        )
    }
}
