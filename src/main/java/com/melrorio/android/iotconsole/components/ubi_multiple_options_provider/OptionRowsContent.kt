/*
 * Fills a lazy column with one item per option; item 0 shows options[0], item 1 shows options[1],
 * and so on, each built by BuildOptionRow.
 */
package com.melrorio.android.iotconsole.components.ubi_multiple_options_provider

import androidx.compose.foundation.lazy.LazyListScope

internal class OptionRowsContent(private val options: List<UbiMultipleOptionsProviderPanelOption>) :
    (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(options.size) { index ->
            BuildOptionRow(options[index])
        }
    }
}
