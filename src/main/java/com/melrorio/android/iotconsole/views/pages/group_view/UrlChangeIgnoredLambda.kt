package com.melrorio.android.iotconsole.views.pages.group_view

/**
 * URL change handler that discards every string it receives.
 */
object UrlChangeIgnoredLambda : (String) -> Unit {
    override fun invoke(p1: String) {
    }
}
