/*
 * Defines two fixed composable lambdas as top-level values, so the same instances are reused
 * instead of being rebuilt each time their caller recomposes.
 */
package com.melrorio.android.iotconsole.components.ubi_custom_server_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

internal val serverIcon: @Composable () -> Unit = @Composable {
    // A null content description leaves this 16 dp icon unannounced by accessibility services.
    Icon(
        painter = painterResource(id = R.drawable.desktopcomputer),
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
}

internal val submitButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(id = R.string.Submit))
}
