/*
 * Same binding as the server click action: each invocation passes the captured server to the
 * selection callback.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import com.melrorio.android.iotconsole.entities.UbiServer

internal class RegionsPanelServerRowClickAction(
    private val onClick: (UbiServer) -> Unit,
    private val server: UbiServer
) : () -> Unit {
    override fun invoke() {
        onClick(server)
    }
}
