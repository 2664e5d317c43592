/*
 * Maps an index to the key that key computes for the item there, null items included.
 */
package com.melrorio.android.iotconsole.components.ubi_picker_provider

public class UbiPickerItemKey<T>(
    private val key: (T?) -> Any,
    private val items: List<T?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
