package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import com.melrorio.android.iotconsole.components.ubi_channel_action_provider.UbiChannelActionProviderState
import com.melrorio.android.iotconsole.components.ubi_emails_provider.UbiEmailsWithTemplateProviderState
import com.melrorio.android.iotconsole.components.ubi_line_push_provider.UbiLinePushProviderState
import com.melrorio.android.iotconsole.components.ubi_mobiles_provider.UbiMobilesProviderState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

// State-flow holders for the email, mobile, channel action and LINE push providers,
// each as a private mutable flow paired with a read-only view of it.

private val ubiEmailsWithTemplateProviderStateFlow = MutableStateFlow(UbiEmailsWithTemplateProviderState())
/**
 * Collectors read through this view, so new states can only be published by code holding the
 * mutable flow; like any StateFlow, it skips a value equal to the current one, and slow collectors
 * may miss intermediate states.
 */
private val ubiEmailsWithTemplateProviderState = ubiEmailsWithTemplateProviderStateFlow.asStateFlow()
/**
 * Each flow starts from the state's no-argument default, which collectors receive before any
 * update.
 */
private val ubiMobilesProviderStateFlow = MutableStateFlow(UbiMobilesProviderState())
private val ubiMobilesProviderState = ubiMobilesProviderStateFlow.asStateFlow()
private val ubiChannelActionProviderStateFlow = MutableStateFlow(UbiChannelActionProviderState())
private val ubiChannelActionProviderState = ubiChannelActionProviderStateFlow.asStateFlow()
private val ubiLinePushProviderStateFlow = MutableStateFlow(UbiLinePushProviderState())
private val ubiLinePushProviderState = ubiLinePushProviderStateFlow.asStateFlow()
