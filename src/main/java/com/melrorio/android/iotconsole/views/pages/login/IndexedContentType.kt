package com.melrorio.android.iotconsole.views.pages.login

/**
 * Maps an item index to the content type of the item at that index.
 */
internal class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, so items must match the list's item
     * count.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
