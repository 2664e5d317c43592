package com.melrorio.android.iotconsole.views.pages.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

/**
 * The unread count may be null. Displaying it is left to InboxUnreadCount.
 */
@Composable
fun AccountInboxRow(
    onNavigate: (String) -> Unit,
    accountMessagesUnread: MutableState<Int?>
) {
    PageHelper.BuildInfoListRow(
        title = stringResource(R.string.Account_Inbox),
        trailingIcon = { InboxUnreadCount(accountMessagesUnread) },
        action = remember(onNavigate) { { onNavigate(UbiNavRoute.viewInbox.route) } }
    )
}
