/*
 * Renders one full-width, clickable row in a lazy list that shows the Login_Regions_Custom label.
 * The row's modifier is chosen first from currentServer and then applied to a Row that centers a
 * single text label. Both branches send clicks to the same onClickCustomServer callback. The only
 * difference between them is the tinted background.
 */
package com.melrorio.android.iotconsole.views.pages.login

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

@Composable
internal fun LazyItemScope.CustomServerItem(
    onClickCustomServer: () -> Unit
) {
    // Only a true result highlights the row. A null currentServer makes the safe call yield null,
    // and that case falls to else just like false does.
    val modifier = when (currentServer?.isRegionCustom()) {
        true ->
            Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.melroRioGreenColor).copy(alpha = 0.1f))
                .clickable(
                    onClick = remember(onClickCustomServer) {
                        // Keying remember on the callback keeps the same click lambda across
                        // recompositions until onClickCustomServer changes.
                        CustomServerAction(onClickCustomServer)
                    },
                )
        else ->
            Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(onClickCustomServer) {
                        CustomServerFallbackAction(onClickCustomServer)
                    },
                )
    }
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
        modifier = modifier
    ) {
        Text(
            text = stringResource(R.string.Login_Regions_Custom),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 16.dp),
            color = colorResource(id = R.color.melroRioPrimaryColor),
        )
    }
}
