/*
 * Binds a server to a select callback, yielding a no-argument click handler.
 */
package com.melrorio.android.iotconsole.views.pages.login

import com.melrorio.android.iotconsole.entities.UbiServer

internal fun ServerSelectAction(
    server: UbiServer,
    onClick: (UbiServer) -> Unit,
) = { onClick(server) }
