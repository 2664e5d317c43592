/*
 * Update callback that takes pattern and filterType from the given sheet into the shared data
 * state; all other fields keep their current values.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import androidx.compose.runtime.MutableState

/**
 * 用來更新 DataSheet
 * onUpdateData: Lambda Function
 *
 *
 *
 */
class DataSheetUpdater(
    private val dataState: MutableState<UbiSearchProviderPanelDataSheet>
) : (UbiSearchProviderPanelDataSheet) -> Unit {
    override fun invoke(it: UbiSearchProviderPanelDataSheet) {
        dataState.value = dataState.value.copy(
            pattern = it.pattern,
            filterType = it.filterType
        )
    }

}
