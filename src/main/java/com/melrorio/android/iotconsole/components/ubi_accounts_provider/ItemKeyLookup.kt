/*
 * Adapts an index-and-row key function into a lookup that takes only an index.
 */
package com.melrorio.android.iotconsole.components.ubi_accounts_provider

internal class ItemKeyLookup(
    private val key: (index: Int, item: AccountRow) -> Any,
    private val items: List<AccountRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items makes the list access throw.
        return key(index, items[index])
    }
}
