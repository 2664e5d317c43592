/*
 * Keeps an alpha-channel flag in private shared preferences and mirrors it in a StateFlow so
 * observers see each change; getInstance lazily creates one instance per process.
 */
package com.melrorio.android.iotconsole

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UbiAppLocalSettings private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("group.melrorio-app", Context.MODE_PRIVATE)
    /**
     * Read from storage once at construction; defaults to false when the key is absent.
     */
    private val _isAlphaChannel = MutableStateFlow(prefs.getBoolean("isAlphaChannel", false))
    val isAlphaChannel: StateFlow<Boolean> = _isAlphaChannel.asStateFlow()

    fun setAlphaChannel(enabled: Boolean) {
        prefs.edit {
            putBoolean("isAlphaChannel", enabled)
        }
        // The preference is written before the flow updates; androidx edit applies the change
        // asynchronously by default.
        _isAlphaChannel.value = enabled
    }

    companion object {
        @Volatile
        private var instance: UbiAppLocalSettings? = null

        fun getInstance(context: Context): UbiAppLocalSettings {
            // The volatile fast path skips the lock once set; the second check stops racing
            // threads from building two instances. Only the first caller's context is used.
            return instance ?: synchronized(this) {
                instance ?: UbiAppLocalSettings(context).also { instance = it }
            }
        }
    }
}
