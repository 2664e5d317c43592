/*
 * Same as CustomServerAction: returns the passed callback itself, unwrapped.
 */
package com.melrorio.android.iotconsole.views.pages.login

internal fun CustomServerFallbackAction(
    onClickCustomServer: () -> Unit,
) = onClickCustomServer
