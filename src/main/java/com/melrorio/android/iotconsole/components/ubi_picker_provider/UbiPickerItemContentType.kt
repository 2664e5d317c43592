/*
 * Maps an index to the content type that contentType computes for the item at that index.
 */
package com.melrorio.android.iotconsole.components.ubi_picker_provider

public class UbiPickerItemContentType<T>(
    private val contentType: (T?) -> Any?,
    private val items: List<T?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
