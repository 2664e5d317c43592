/*
 * Holds the inputs for the channels search panel and, when invoked as a lazy list item, passes
 * them on to BuildContentForChannels. The MutableStates for the text field, the data sheet and the
 * FAQ list are passed as the same objects. This lets the built content and the effects in this
 * package read and write one shared state.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.faq.UbiFAQItem
import kotlinx.coroutines.CoroutineScope

/**
 * 透過 LazyList 渲染內容的 LazyItem Wrapper
 *
 *
 */
class ChannelsItemContent(
    private val data: UbiSearchProviderPanelDataSheet,
    private val states: List<UbiSearchProviderPanelDataSheet.LabelValueOption>,
    private val productIds: List<UbiSearchProviderPanelDataSheet.LabelValueOption>,
    private val onUpdateData: (UbiSearchProviderPanelDataSheet) -> Unit,
    private val onNavigate: (String) -> Unit,
    private val dirty: Int,
    private val context: Context,
    private val faqs: MutableState<List<UbiFAQItem>>,
    private val scope: CoroutineScope,
    private val onReset: (UbiSearchProviderPanelDataSheet) -> Unit,
    private val valueUbiTextField: MutableState<String>,
    private val dataState: MutableState<UbiSearchProviderPanelDataSheet>,
    private val onSubmit: (UbiSearchProviderPanelDataSheet) -> Unit
) {
    /**
     * Needs a LazyItemScope receiver, so it can only be called from inside a lazy list item block.
     * The data property becomes the sheet argument and onUpdateData becomes onUpdate.
     */
    @Composable
    operator fun LazyItemScope.invoke(
    ) {
        BuildContentForChannels(
            onNavigate = onNavigate,
            context = context,
            faqs = faqs,
            scope = scope,
            onReset = onReset,
            valueUbiTextField = valueUbiTextField,
            dataState = dataState,
            onSubmit = onSubmit,
            sheet = data,
            states = states,
            productIds = productIds,
            onUpdate = onUpdateData
        )
    }

}
