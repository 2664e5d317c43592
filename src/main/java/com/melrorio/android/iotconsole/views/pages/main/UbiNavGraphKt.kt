/*
 * Drives the navigation host from the shared auth service's sign-in state. handleAuthState sends
 * signed-in users to the authed route and signed-out users to login, and ignores other states.
 * observeAuthState collects the state flow and, on the first signed-in state, opens the given url
 * after a two-second delay. Both functions post navigation to the main dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.main

import android.app.Activity
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.auth.UbiAuthService.AuthState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Launches and returns at once; the navigation runs later on the main dispatcher of the given
 * scope.
 */
internal fun handleAuthState(
    scope: CoroutineScope,
    navController: NavHostController,
    authState: AuthState
) {
    scope.launch(Dispatchers.Main) {
        when (authState) {
            is AuthState.Authed -> {
                navController.navigate(route = UbiNavRoute.authed.route) {
                    // Pops up to and including the start destination, so the new route becomes the
                    // only entry and back leaves the screen.
                    popUpTo(
                        navController.graph.findStartDestination().id
                    ) {
                        inclusive = true
                        saveState = false
                    }
                    restoreState = false
                }
            }

            is AuthState.UnAuthed -> {
                navController.navigate(route = UbiNavRoute.login.route) {
                    popUpTo(
                        navController.graph.findStartDestination().id
                    ) { 
                        inclusive = true 
                        saveState = false
                    }
                    restoreState = false
                }
            }

            else -> {}
        }
    }
}

internal suspend fun observeAuthState(
    scope: CoroutineScope,
    activity: Activity,
    navController: NavHostController,
    url: String
) {
    // collect suspends while the flow stays active; only the first Authed emission runs the delay
    // and navigation.
    var pendingUrl: String? = url
    UbiAuthService.shared().authState.collect { authState ->
        // Once signed in, consume the intent's link and open it
        if (authState is AuthState.Authed) {
            // A null pendingUrl means the link was already opened, so later Authed emissions
            // return early.
            val target = pendingUrl ?: return@collect
            pendingUrl = null
            delay(2000L)
            scope.launch(Dispatchers.Main) {
                activity.intent.data = null
                navController.navigate(target)
            }
        }
    }
}
