/*
 * Builds a no-argument lambda that calls onClick with the captured server.
 */
package com.melrorio.android.iotconsole.views.pages.login

import com.melrorio.android.iotconsole.entities.UbiServer

internal fun ServerSelectFallbackAction(
    server: UbiServer,
    onClick: (UbiServer) -> Unit,
) = { onClick(server) }
