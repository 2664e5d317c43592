/*
 * A no-op callback object for any place that needs a () -> Unit handler.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

object EmptyAction: (() -> Unit){
    override fun invoke() {
    }
}
