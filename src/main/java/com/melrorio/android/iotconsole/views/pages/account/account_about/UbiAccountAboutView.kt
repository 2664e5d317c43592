package com.melrorio.android.iotconsole.views.pages.account.account_about

import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Only this file can replace the state; other code sees it read-only.
 */
private val ubiWebViewStateFlow = MutableStateFlow(UbiWebViewState())
internal val ubiWebViewState: StateFlow<UbiWebViewState> = ubiWebViewStateFlow.asStateFlow()
