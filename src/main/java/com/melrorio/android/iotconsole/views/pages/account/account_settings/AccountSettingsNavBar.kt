/*
 * Shows the account settings navigation bar, titled with the localized Account_Settings string,
 * and passes the back callback straight to UbiNavigationBar.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar

@Composable
internal fun AccountSettingsNavBar(onNavigateBack: () -> Unit) =
    UbiNavigationBar(
        title = stringResource(R.string.Account_Settings),
        onNavigateBack = onNavigateBack,
    )
