/*
 * Suspends while the group's shareTo call shares it with the given account, passing the Android
 * context straight through.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

import android.content.Context
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.group.UbiGroup

suspend fun addSharingUpdate(group: UbiGroup, context: Context, account: UbiAccount) {
    group.shareTo(context,account)
}
