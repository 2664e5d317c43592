/*
 * A shared no-argument callback whose invocation does nothing.
 */
package com.melrorio.android.iotconsole.views.pages.login

object LoginUiNoOp : (() -> Unit) {
    override fun invoke() { }
}
