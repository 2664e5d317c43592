/*
 * Builds a suspend callable that adds a sharing to a channel, passing the context, scope and
 * channel fixed at construction.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.sharing

import android.content.Context
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.components.ubi_accounts_provider.UbiAccountsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.CoroutineScope

class AddSharingAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val channel: UbiChannel,
    private val accountsProviderState: State<UbiAccountsProviderState>
) {
    suspend operator fun invoke() {
        // The accounts provider state is read when invoked rather than when constructed, so the
        // newest state value is passed on.
        addSharing(context, scope, channel, accountsProviderState.value)
    }
}
