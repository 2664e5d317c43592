/*
 * Supplies the icon content that ComposableSingletonsUbiGatewaysProviderPanelKt wraps in its
 * cached lambda.
 */
package com.melrorio.android.iotconsole.components.ubi_gateways_provider

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

// 14 dp magnifying-glass icon
internal object ComposableSingletonsUbiGatewaysProviderPanelKt1 {
    /**
     * The null contentDescription makes accessibility services treat the icon as decorative, and
     * the drawable is loaded from app resources.
     */
    val INSTANCE: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.magnifyingglass),
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
    }
}
