package com.melrorio.android.iotconsole.components.ubi_sensors_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

// Content of the save TextButton
@Suppress("UnusedReceiverParameter")
val saveButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.Save),
        color = MaterialTheme.colors.primaryVariant
    )
}

// Magnifying glass icon shown in the search field
val searchIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.magnifyingglass),
        contentDescription = null,
        modifier = Modifier.size(14.dp)
    )
}
