/*
 * Draws one full-width row with centered text that calls onClickAutoDetect when tapped;
 * regionsLazyColumnContent places it after the server rows and the custom server item.
 */
package com.melrorio.android.iotconsole.views.pages.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

/**
 * The last item of the regions list, which triggers the region auto-detection.
 */
@Composable
internal fun RegionsPanelAutoDetectItem(onClickAutoDetect: () -> Unit) {
    // Padding comes before clickable in the modifier chain, so the 12dp by 16dp margin sits
    // outside the tappable area and is not covered by the click ripple.
    Row(
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier
            .padding(12.dp, 16.dp)
            .fillMaxWidth()
            .clickable { onClickAutoDetect() }
    ) {
        Text(
            text = stringResource(id = R.string.Login_Regions_AutoDetect),
            modifier = Modifier,
            color = colorResource(id = R.color.melroRioPrimaryColor)
        )
    }
}
