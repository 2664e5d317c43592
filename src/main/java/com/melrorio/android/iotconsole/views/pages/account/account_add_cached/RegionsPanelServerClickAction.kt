/*
 * Binds one server to the selection callback, giving a no-argument click handler that passes that
 * server.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import com.melrorio.android.iotconsole.entities.UbiServer

internal class RegionsPanelServerClickAction(
    private val onClick: (UbiServer) -> Unit,
    private val server: UbiServer
) : () -> Unit {
    override fun invoke() {
        onClick(server)
    }
}
