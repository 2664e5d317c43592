/*
 * Draws the custom-server row of the regions list and sends taps to the supplied callback. A faint
 * tint is added when the given server reports a custom region. In each branch the callback is
 * wrapped in a lambda held by remember, keyed on the callback, so recompositions with the same
 * callback reuse one click handler. The background comes before clickable in the chain, so the
 * ripple is drawn over the tint.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import androidx.compose.foundation.background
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
import com.melrorio.android.iotconsole.entities.UbiServer

/**
 * The row spans the full width and is clickable in both states; only the faint green tint differs.
 * A null server counts as not custom.
 */
@Composable
internal fun LazyItemScope.RegionsPanelCustomServerItem(server: UbiServer?, onClickCustomServer: () -> Unit) {
    // Highlight the row when the selected server uses a custom region.
    val modifier = if (server?.isRegionCustom() == true)
        // Copying the colour with alpha 0.1f makes the green 10% opaque, so it shows as a faint
        // wash behind the label.
        Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.melroRioGreenColor).copy(alpha = 0.1f))
            .clickable(onClick = remember(onClickCustomServer) { { onClickCustomServer() } })
    else
        Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(onClickCustomServer) { { onClickCustomServer() } })

    // The modifier chosen above sets the width, the tint and the click target.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // The padding is on the Text, inside the clickable Row, so taps on the padded margin also
        // reach the callback.
        Text(
            text = stringResource(id = R.string.UbiAccountAddCachedView_Regions_Custom),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 16.dp),
            color = colorResource(R.color.melroRioPrimaryColor),
        )
    }
}
