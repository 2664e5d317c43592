/*
 * Fills a lazy list with one row per filtered field, marking the row whose field matches the
 * shared selection and giving each row a click handler that toggles that selection.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField

internal class FieldRowsLazyColumnContent(
    private val fieldRowsFiltered: MutableState<List<FieldRow>?>,
    private val selected: MutableState<UbiChannelField?>,
): (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The filtered list must be non-null whenever the list content is built, or this throws.
        scope.items(fieldRowsFiltered.value!!) {

            val selectedFieldRows = it.field == selected.value

            // Keyed on the state holder rather than its value, so the handler outlives selection
            // changes yet still reads the current selection on click.
            val onFieldRowClick = remember(selected) {
                // Clicking the already selected field clears the selection
                val newOnClick: (FieldRow) -> Unit = {
                    selected.value = if (selected.value == it.field) null else it.field
                }
                newOnClick
            }

            BuildFieldRow(
                it,
                selectedFieldRows,
                onFieldRowClick,
            )

        }
    }
}
