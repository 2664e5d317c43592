/*
 * Click action that opens the external site from a coroutine launched on the supplied scope, so
 * invoke returns before the site is opened.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_about

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AccountAboutBeianClick(
    private val scope: CoroutineScope,
    private val context: Context
) : () -> Unit {
    override operator fun invoke() {
        scope.launch {
            AccountAboutOpenBeianSite(context).invoke()
        }
    }
}
