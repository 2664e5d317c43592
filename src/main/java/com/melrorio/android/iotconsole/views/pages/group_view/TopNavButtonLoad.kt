/*
 * Suspends while it fills the top menu with one sharing-creation entry, then calls
 * loadGroupChannels for the channel state. The entry's callback captures the state holders instead
 * of their values. A later tap therefore passes addSharing whatever accounts provider state is
 * current at that moment.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_accounts_provider.UbiAccountsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.group.UbiGroup
import com.melrorio.android.iotconsole.entities.group.UbiGroupSharing
import com.melrorio.android.iotconsole.views.pages.group_view.menu.UbiGroupPageMenuItem

import kotlinx.coroutines.CoroutineScope

suspend fun topNavButtonLoad(
    group: UbiGroup,
    scope: CoroutineScope,
    accountsProviderState: State<UbiAccountsProviderState>,
    context: Context,
    groupSharingData: MutableState<List<UbiGroupSharing>?>,
    menuItems: MutableState<List<UbiGroupPageMenuItem>>,
    channels: MutableState<List<UbiChannel>?>
) {
    // Replaces the whole menu instead of appending to it, so calling this again never duplicates
    // the "add-sharing" entry.
    menuItems.value = mutableListOf(
        UbiGroupPageMenuItem(
            "add-sharing",
            R.string.GroupSharing_Operation_Create,
            R.drawable.plus,
            13.dp,
            {
                addSharing(
                    context,
                    groupSharingData,
                    scope,
                    group,
                    accountsProviderState.value
                )
            },
        )
    )
    loadGroupChannels(context, channels, group)
}
