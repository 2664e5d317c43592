/*
 * Holds the inputs for the SIM card search panel and, when invoked as a lazy list item, passes
 * them on to BuildContentForSIMCards. Unlike the channels wrapper, it has no product IDs, FAQ
 * state, context or navigation callback.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 透過 LazyList 渲染內容的 LazyItem Wrapper
 *
 *
 */
class SimCardsItemContent(
    private val data: UbiSearchProviderPanelDataSheet,
    private val states: List<UbiSearchProviderPanelDataSheet.LabelValueOption>,
    private val onUpdateData: (UbiSearchProviderPanelDataSheet) -> Unit,
    private val scope: CoroutineScope,
    private val onReset: (UbiSearchProviderPanelDataSheet) -> Unit,
    private val valueUbiTextField: MutableState<String>,
    private val dataState: MutableState<UbiSearchProviderPanelDataSheet>,
    private val onSubmit: (UbiSearchProviderPanelDataSheet) -> Unit
) {
    /**
     * Needs a LazyItemScope receiver, so it can only be called from inside a lazy list item block.
     * The data property becomes the sheet argument.
     */
    @Composable
    operator fun LazyItemScope.invoke(
    ) {
        BuildContentForSIMCards(
            scope = scope,
            onReset = onReset,
            valueUbiTextField = valueUbiTextField,
            dataState = dataState,
            onSubmit = onSubmit,
            sheet = data,
            states = states,
            onUpdateData = onUpdateData
        )
    }
}
