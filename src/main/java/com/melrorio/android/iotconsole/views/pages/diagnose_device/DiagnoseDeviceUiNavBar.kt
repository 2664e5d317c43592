/*
 * Draws the diagnose page's top bar by delegating to UbiNavigationBar with a localized title,
 * passing the caller's back action through unchanged.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar

@Composable
internal fun DiagnoseDeviceUiNavBar(onNavigateBack: () -> Unit, ) {
    UbiNavigationBar(onNavigateBack = onNavigateBack, title = stringResource(R.string.Diagnose_Title), )
}
