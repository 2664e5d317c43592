/*
 * Loads the channel and the rule that the rule edit page shows, and publishes them as Compose
 * state. Building the view model starts a load on the IO dispatcher at once. Until that load
 * succeeds, the state holds only the requested channel id, rule id and rule type, with channel and
 * rule still null. The loader reads those ids back from the state, fetches the channel, then
 * either builds a template or fetches the stored rule, and stores both in one update.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.get
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.entities.rule.GetRule
import com.melrorio.android.iotconsole.entities.rule.emptyForFieldNoDataCheck
import com.melrorio.android.iotconsole.entities.rule.emptyForNoDataCheck
import com.melrorio.android.iotconsole.entities.rule.emptyForNumeric
import com.melrorio.android.iotconsole.entities.rule.emptyForUSBPowerDown
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UbiChannelRulePageViewModel(context: Context, expectChannelId: String, expectRuleId: String, expectRuleType: String) : ViewModel() {
    /**
     * The two nulls are the channel and the rule; they stay null until a load succeeds.
     */
    private val _uiState = MutableStateFlow(UbiChannelRulePageViewState(expectChannelId, expectRuleId, expectRuleType, null, null))
    private val uiStateFlog: StateFlow<UbiChannelRulePageViewState> = _uiState.asStateFlow()

    init {
        loadData(context)
    }

    /**
     * Must be called from composition; collecting the flow makes the page recompose on every state
     * update.
     */
    @Composable
    fun uiState(): State<UbiChannelRulePageViewState> {
        return uiStateFlog.collectAsState()
    }

    private fun loadData(context: Context) {
        // The work runs in viewModelScope, so it is cancelled with the view model. The caller
        // returns before loading finishes.
        viewModelScope.async(Dispatchers.IO) {
            loadDataSync(context)
        }
    }

    /**
     * Takes the ids from the current state, not from parameters, so every reload asks for the same
     * channel and rule.
     */
    suspend fun loadDataSync(context: Context) {
        val expectChannelId = _uiState.value.expectChannelId
        val expectRuleId = _uiState.value.expectRuleId
        val expectRuleType = _uiState.value.expectRuleType
        try {
            val channel = UbiChannel.get(context, expectChannelId)
            val rule: UbiChannelRule
            // Rule id "0" starts from an empty template of the requested type
            if ("0" == expectRuleId) {
                // Null if the channel has no metadata dict or no fn_dp entry; the no-data
                // templates then get null seconds.
                val seconds = channel.metadata.dict?.get(UbiChannelMetadataKey.fn_dp)?.seconds
                // A type value matching none of the three checks, including an unknown one, falls
                // through to the USB power down template.
                rule = if (UbiChannelRuleType.NO_DATA_CHECK == UbiChannelRuleType.fromValue(expectRuleType)) {
                    UbiChannelRule.emptyForNoDataCheck(seconds);
                } else if (UbiChannelRuleType.FIELD_NO_DATA_CHECK == UbiChannelRuleType.fromValue(expectRuleType)) {
                    UbiChannelRule.emptyForFieldNoDataCheck(seconds)
                } else if (UbiChannelRuleType.NUMERIC == UbiChannelRuleType.fromValue(expectRuleType)) {
                    UbiChannelRule.emptyForNumeric
                } else {
                    UbiChannelRule.emptyForUSBPowerDown
                }
            } else {
                rule = UbiChannelRule.GetRule(context, channel.channelId, expectRuleId)
            }
            // Channel and rule are set in a single copy, so the page never sees one without the
            // other.
            _uiState.value = _uiState.value.copy(channel = channel, rule = rule,)
        } catch (e: Exception) {
            // On failure the state is left as it was, so the first load keeps channel and rule
            // null.
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }

    /**
     * Starts another background load; nothing stops it overlapping one still running.
     */
    fun reload(context: Context) {
        loadData(context)
    }
}
