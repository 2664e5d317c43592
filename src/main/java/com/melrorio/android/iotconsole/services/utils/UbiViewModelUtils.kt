/*
 * Builds a ViewModelProvider.Factory from a lambda, so the provider can create a view model that
 * takes constructor arguments.
 */
package com.melrorio.android.iotconsole.services.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

public interface UbiViewModelUtils {
    public companion object {
        public fun <VM : ViewModel> viewModelFactory(f: () -> VM): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // modelClass is ignored and the result of f is cast unchecked to the requested type; f
            // runs on each create call.
            override fun <T : ViewModel> create(modelClass: Class<T>): T = f() as T
        }
    }
}
