/*
 * Builds a no-argument callback that, on each call, launches a coroutine in the given scope to
 * clear the search text.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The callback returns Unit at once, and the clear runs later in the launched coroutine.
 */
internal fun clearSearchProviderTextAction(
    scope: CoroutineScope,
    valueUbiTextField: MutableState<String>,
) = { ->
    scope.launch {
        clearSearchProviderText(valueUbiTextField)
    }
    Unit
}
