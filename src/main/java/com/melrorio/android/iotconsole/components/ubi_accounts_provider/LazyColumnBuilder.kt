/*
 * Fills a lazy list with one item per account row, and sends a row's account to onSubmit when that
 * row calls back.
 */
package com.melrorio.android.iotconsole.components.ubi_accounts_provider

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melrorio.android.iotconsole.entities.account.UbiAccount

internal class LazyColumnBuilder(
    private val accountRows: SnapshotStateList<AccountRow>,
    private val onSubmit: (UbiAccount) -> Unit,
    private val dirty: Int
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val rows = accountRows
        lazyColumn.items(
            count = rows.size,
            key = null,
            contentType = { null }
        ) { index ->
            val row = rows[index]
            BuildRow(row) { onSubmit(it.account) }
        }
    }
}
