/*
 * Shows the user ID as a read-only row. No click action is given, and the value comes from the
 * view's userId state.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_profile

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R

@Composable
internal fun UserIdRow(view: UbiAccountProfileView) {
    view.BuildRow(
        label = stringResource(R.string.Account_UserID),
        value = view.userId.value
    )
}
