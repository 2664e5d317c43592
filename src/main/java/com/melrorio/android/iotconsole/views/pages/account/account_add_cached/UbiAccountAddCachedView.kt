package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import com.melrorio.android.iotconsole.components.ubi_2facode_provider.Ubi2FACodeProviderState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Only this file can change the state; other code in the module gets a read-only StateFlow.
 */
private val ubi2FACodeProviderStateFlow = MutableStateFlow(Ubi2FACodeProviderState())
internal val ubi2FACodeProviderState = ubi2FACodeProviderStateFlow.asStateFlow()
