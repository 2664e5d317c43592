/*
 * Handles a tap on a user rule row. Each call launches a coroutine in the given scope that runs
 * UserRuleNavigation, so the tap returns without waiting for navigation.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Function0
internal class UserRuleLaunch(
    private val scope: CoroutineScope,
    private val context: Context,
    private val channel: UbiChannel,
    private val index: Int,
    private val onNavigate: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch { UserRuleNavigation(context, channel, index, onNavigate).invoke() }
    }
}
