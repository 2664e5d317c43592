/*
 * Shows a placeholder for empty data: an empty-box image above a muted "No data" string, centred
 * in whatever space the parent gives.
 */
package com.melrorio.android.iotconsole.components.misc

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

@Composable
fun UbiEmptyDataView() {
    // Padding of 60 dp on each side leaves the image 120 dp narrower than the parent, and 20 dp is
    // kept above and below.
    Column(modifier = Modifier
        .fillMaxSize()
        .padding(horizontal = 60.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally)
    {
        // With a null contentDescription, accessibility services skip the image, and
        // ContentScale.Fit keeps its aspect ratio across the full width.
        Image(painter = painterResource(id = R.drawable.img_empty_box), contentDescription = null, modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
        // Text and colour come from resources, so they follow the device locale and resource
        // qualifiers.
        Text(text = stringResource(id = R.string.No_data), color = colorResource(id = R.color.melroRioMutedColor))
    }
}
