package com.melrorio.android.iotconsole.services.auth

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {

    fun checkAuthState(context: Context, useAlphaChannel: Boolean) {
        // Runs in viewModelScope, so it is cancelled when the ViewModel is cleared. The caller
        // gets neither a result nor an error.
        viewModelScope.launch {
            try {
                val authService = UbiAuthService.shared()
                authService.checkAuthState(context = context, useAlphaChannel = useAlphaChannel)
            } catch (ex: Exception) {
                // failures are ignored
            }
        }
    }
}
