/*
 * Shows the account profile page's navigation bar with its localized title. The back callback is
 * passed straight through to UbiNavigationBar.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_profile

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar

@Composable
internal fun ProfileNavigationBar(onNavigateBack: () -> Unit) {
    UbiNavigationBar(
        title = stringResource(R.string.Account_Profile),
        onNavigateBack = onNavigateBack
    )
}
