/*
 * Renders one cached-account row. It looks up the option at the given index and builds a
 * remembered selection callback for that index. It then passes both, with the context, current
 * account and submit callback, to BuildOptionRow.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.melrorio.android.iotconsole.entities.account.UbiAccount

internal class UbiCachedAccountOptionItem(
    private val dataSheet: DataSheet,
    private val selectedItemIndex: MutableState<Int?>,
    private val context: Context,
    private val currentAccount: State<UbiAccount?>,
    private val onSubmit: (UbiCachedAccountProviderPanelOption) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside dataSheet.options.
        val item = dataSheet.options[index]
        // Keyed on selectedItemIndex and index, so recompositions reuse the same SelectItemAction
        // until either key changes.
        val handleOnClickItem = remember(selectedItemIndex, index) { SelectItemAction(index, selectedItemIndex) }

        BuildOptionRow(context, currentAccount, onSubmit, item, handleOnClickItem)
    }
}
