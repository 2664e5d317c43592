/*
 * Wraps navigation to the account About page as a no-argument function that passes that route to
 * onNavigate.
 */
package com.melrorio.android.iotconsole.views.pages.account

import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

internal class AccountAboutNavigation(
    private val onNavigate: (String) -> Unit
) : () -> Unit {

    override fun invoke() {
        onNavigate(UbiNavRoute.ubiAccountAbout.route)
    }
}
