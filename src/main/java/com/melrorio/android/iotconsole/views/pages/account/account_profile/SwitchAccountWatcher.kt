package com.melrorio.android.iotconsole.views.pages.account.account_profile

import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import kotlinx.coroutines.flow.takeWhile

/**
 * Watches auth state and hides the loading dialog once it becomes pending.
 */
internal class SwitchAccountWatcher {
    /**
     * Collect auth state until a pending state is received.
     */
    suspend fun run() {
        // Returns once a Pending auth state arrives. If none ever arrives, this suspends until the
        // flow ends or the scope is cancelled.
        UbiAuthService.shared()
            .authState
            .takeWhile { authState ->
                if (authState is UbiAuthService.AuthState.Pending) {
                    // Called inside the predicate because takeWhile drops the first Pending value,
                    // so collect never receives it.
                    UbiApp.singleton.dialogEventDispatcher.hideLoading()
                }

                (authState !is UbiAuthService.AuthState.Pending)
            }
            .collect { }
    }
}
