package com.melrorio.android.iotconsole.views.pages.account.account_profile

import com.melrorio.android.iotconsole.components.ubi_cached_account_provider.UbiCachedAccountProviderState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider.UbiSendBindingCodeProviderState
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewState
import com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider.UbiWechatBindingProviderState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * These are top-level properties, so each state is created once per process and shared by every
 * use of the profile view. Each one starts from its type's default-constructed state.
 */
private val ubiWebViewStateFlow = MutableStateFlow(UbiWebViewState())
/**
 * Each mutable flow is private to this file. Other code only sees the read-only StateFlow wrapping
 * it.
 */
internal val ubiWebViewState: StateFlow<UbiWebViewState> = ubiWebViewStateFlow.asStateFlow()

private val ubiPromptProviderStateFlow = MutableStateFlow(UbiPromptProviderState())
internal val ubiPromptProviderState: StateFlow<UbiPromptProviderState> = ubiPromptProviderStateFlow.asStateFlow()

private val ubiSendBindingCodeProviderStateFlow = MutableStateFlow(UbiSendBindingCodeProviderState())
internal val ubiSendBindingCodeProviderState: StateFlow<UbiSendBindingCodeProviderState> = ubiSendBindingCodeProviderStateFlow.asStateFlow()

private val ubiWechatBindingProviderStateFlow = MutableStateFlow(UbiWechatBindingProviderState())
internal val ubiWechatBindingProviderState: StateFlow<UbiWechatBindingProviderState> = ubiWechatBindingProviderStateFlow.asStateFlow()

private val ubiCachedAccountProviderStateFlow = MutableStateFlow(UbiCachedAccountProviderState())
internal val ubiCachedAccountProviderState: StateFlow<UbiCachedAccountProviderState> = ubiCachedAccountProviderStateFlow.asStateFlow()
