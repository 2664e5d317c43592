/*
 * Fills a LazyListScope with one item per option in dataSheet. Each item builds a
 * UbiCachedAccountOptionItem from the shared selection state, context, current account and submit
 * callback, then renders it for that item's index.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melrorio.android.iotconsole.entities.account.UbiAccount

internal class UbiCachedAccountListContent(
    private val dataSheet: DataSheet,
    private val selectedItemIndex: MutableState<Int?>,
    private val context: Context,
    private val currentAccount: State<UbiAccount?>,
    private val onSubmit: (UbiCachedAccountProviderPanelOption) -> Unit
) {
    fun invoke(lazyColumn: LazyListScope) {
        // Indexes run from 0 to size minus 1, so each one is a valid position in
        // dataSheet.options.
        lazyColumn.items(dataSheet.options.size) { idx ->
            UbiCachedAccountOptionItem(dataSheet, selectedItemIndex, context, currentAccount, onSubmit)(this, idx)
        }
    }

}
