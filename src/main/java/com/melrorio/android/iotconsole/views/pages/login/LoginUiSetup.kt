package com.melrorio.android.iotconsole.views.pages.login

import android.content.Context
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.services.UbiWidgetService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun loginUiSetup(
    context: Context,
    scope: CoroutineScope,
    loginUiViewModel: LoginUiViewModel,
) {
    loginPhase = LoginPhase.Idle
    // determine the server when the current one is a standard region and none is chosen yet
    if (
        !UbiServer.current(context).isRegionCustom() &&
        currentServer == null
    ) {
        // Launched rather than awaited, so the steps below run before the server is known.
        scope.launch {
            loginDetermineServer(context)
        }
    } else {
        // Custom regions, or an already chosen server, take the stored current server.
        currentServer = UbiServer.current(context)
    }

    loginUiViewModel.updateUsernameAndPassword()

    // update widget
    UbiWidgetService.singleton.notifyAllWidgetsUpdate(context)
}
