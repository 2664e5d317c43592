/*
 * Shows the page's navigation bar with a fixed title and forwards the back action to the caller.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import androidx.compose.runtime.Composable
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar

@Composable
fun NavBarContent(onNavigateBack: () -> Unit) {
    UbiNavigationBar(
        title = "TEST",
        onNavigateBack = onNavigateBack,
    )
}
