package com.melrorio.android.iotconsole.services.auth

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melrorio.android.iotconsole.UbiApp

import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {

    fun checkAuthState(context: Context, useAlphaChannel: Boolean) {
        // Runs in viewModelScope, so it is cancelled when the ViewModel is cleared. The caller
        // gets no result; a failure is shown in the error dialog.
        viewModelScope.launch {
            try {
                val authService = UbiAuthService.shared()
                authService.checkAuthState(context = context, useAlphaChannel = useAlphaChannel)
            } catch (ex: Exception) {
                UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
            }
        }
    }
}
