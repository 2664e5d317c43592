/*
 * Renders one server row of the regions list, tinting it when the server equals currentServer and
 * passing that server to onClick when tapped. regionsLazyColumnContent emits one such row for each
 * entry of UbiServer.allServers.
 */
package com.melrorio.android.iotconsole.views.pages.login

import androidx.compose.foundation.background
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
import com.melrorio.android.iotconsole.entities.UbiServer

/**
 * A region entry of the regions list.
 */
@Composable
internal fun ServerItemContent(server: UbiServer, onClick: (UbiServer) -> Unit) {
    // The currently selected server gets a light green background.
    Row(
        modifier =
        if (server == currentServer) {
            // The background comes before clickable, so the 10% alpha tint covers the whole row.
            Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.melroRioGreenColor).copy(alpha = 0.1f))
                .clickable { onClick(server) }
        } else {
            Modifier
                .fillMaxWidth()
                .clickable { onClick(server) }
        },
        horizontalArrangement = Arrangement.Center
    ) {
        // A String label is shown as it is; any other label is cast to Int and used as a string
        // resource id, and a label of any other type throws ClassCastException.
        Text(
            text =
            (server.label as? String)
                ?: stringResource(id = server.label as Int),
            modifier = Modifier.padding(12.dp, 16.dp),
            color = colorResource(id = R.color.melroRioPrimaryColor)
        )
    }
}
