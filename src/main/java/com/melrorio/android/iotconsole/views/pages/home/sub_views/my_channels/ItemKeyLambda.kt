/*
 * Turns an index into the key of the array item at that position.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

internal class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: Array<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
