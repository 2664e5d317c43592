/*
 * Renders a lazy-list item as an InputRow bound to the shared email rows.
 */
package com.melrorio.android.iotconsole.components.ubi_emails_provider

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmailRowItem(
    private val emailRows: MutableState<List<EmailRow>>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the current list, or the lookup throws.
        InputRow(emailRows = emailRows, index = index, row = emailRows.value[index])
    }
}
