/*
 * Hands back the custom-server click callback unchanged, adding no wrapper.
 */
package com.melrorio.android.iotconsole.views.pages.login

internal fun CustomServerAction(
    onClickCustomServer: () -> Unit,
) = onClickCustomServer
