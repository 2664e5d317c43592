/*
 * Builds three account rows in order, separated by dividers. The first is a read-only app version
 * row. The Settings and Profile rows follow, and each navigates to its own route.
 */
package com.melrorio.android.iotconsole.views.pages.account

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.services.UbiAppInfoService
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

@Composable
fun AccountVersionSettingsRows(context: Context, onNavigate: (String) -> Unit) {
    // No onNavigate is passed, so this row only displays the version string from
    // UbiAppInfoService.
    PageHelper.BuildInfoListRow(
        label = stringResource(R.string.Version),
        value = UbiAppInfoService.displayVersion(context)
    )

    PageHelper.BuildInfoListDivider()

    PageHelper.BuildInfoListRow(
        label = stringResource(R.string.Account_Settings),
        onNavigate = remember(onNavigate) {
            { onNavigate(UbiNavRoute.ubiAccountSettings.route) }
        }
    )

    PageHelper.BuildInfoListDivider()

    PageHelper.BuildInfoListRow(
        label = stringResource(R.string.Account_Profile),
        onNavigate = remember(onNavigate) {
            { onNavigate(UbiNavRoute.ubiAccountProfile.route) }
        }
    )
}
