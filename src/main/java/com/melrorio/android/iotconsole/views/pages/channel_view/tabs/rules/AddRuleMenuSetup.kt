/*
 * Replaces the shared channel page menu with a single entry that starts the add-rule flow. run()
 * writes a one-item list to menuItems. That item's action launches onClickAddRule in the supplied
 * coroutine scope, passing along this object's context, channel and navigation callback.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

import android.content.Context
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.views.pages.channel_view.menu.UbiChannelPageMenuItem
import com.melrorio.android.iotconsole.views.pages.channel_view.menuItems
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddRuleMenuSetup(
    private val scope: CoroutineScope,
    private val context: Context,
    private val channel: UbiChannel,
    private val onNavigate: (String) -> Unit,
    private val systemConfirmationsProviderState: State<UbiSystemConfirmationsProviderState>,
) {
    fun run() {
        // Assigning a new list replaces whatever menu items were set before, rather than adding to
        // them.
        menuItems.value = listOf(
            UbiChannelPageMenuItem(
                key = "add-rule-field",
                label = R.string.Rule_Operation_Create,
                icon = R.drawable.plus_circle,
                action = {
                    scope.launch {
                        // Reading systemConfirmationsProviderState.value here, inside the launched
                        // coroutine, uses the confirmation state current at click time rather than
                        // at the time run() was called.
                        onClickAddRule(
                            context = context,
                            channel = channel,
                            onNavigate = onNavigate,
                            systemConfirmationsProviderState = systemConfirmationsProviderState.value
                        )
                    }
                }
            )
        )
    }
}
