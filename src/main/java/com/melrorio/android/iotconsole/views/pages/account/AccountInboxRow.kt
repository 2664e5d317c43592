/*
 * Builds the account Inbox row. Tapping the row navigates to the inbox route. The row's value slot
 * shows an unread badge that reads a MutableState shared with, and updated by, the caller.
 */
package com.melrorio.android.iotconsole.views.pages.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_badge.UbiBadgeView
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

@Composable
fun AccountInboxRow(
    onNavigate: (String) -> Unit,
    accountMessagesUnread: MutableState<Int?>
) {
    // The value is a composable lambda that reads the state, so a change to the unread count
    // recomposes the badge.
    PageHelper.BuildInfoListRow(
        label = stringResource(R.string.Account_Inbox),
        value = { InboxUnreadCount(accountMessagesUnread) },
        onNavigate = remember(onNavigate) { { onNavigate(UbiNavRoute.viewInbox.route) } }
    )
}

/**
 * Shows the unread count as a badge; nothing while it is unknown (null) or zero.
 */
@Composable
fun InboxUnreadCount(accountMessagesUnread: MutableState<Int?>) {
    val unread = accountMessagesUnread.value ?: 0
    if (unread > 0) {
        UbiBadgeView(value = unread)
    }
}
