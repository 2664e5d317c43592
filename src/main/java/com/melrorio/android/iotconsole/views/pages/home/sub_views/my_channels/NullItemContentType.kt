/*
 * Content-type function that returns null for every item it receives.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
