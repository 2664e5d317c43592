package com.melrorio.android.iotconsole.views.pages.login

/**
 * Content type of every server item: none.
 */
internal object NullItemContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all server items share a single content type.
     */
    override fun invoke(item: Any?): Any? = null
}
