/*
 * Exposes the view model's own coroutine scope, which is cancelled when the view model is cleared.
 */
package com.melrorio.android.iotconsole.components.ubi_web_view

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope

class UbiWebViewModelV3 : ViewModel() {
    val scope: CoroutineScope = viewModelScope
}
