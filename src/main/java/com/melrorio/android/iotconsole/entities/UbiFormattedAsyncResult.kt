/*
 * Models a three-state async outcome that carries display text and reduces it to one string for
 * the UI.
 */
package com.melrorio.android.iotconsole.entities

import android.content.Context

import com.melrorio.android.iotconsole.R

sealed class UbiFormattedAsyncResult {
    data object Loading : UbiFormattedAsyncResult()
    data class Success(val msg: String) : UbiFormattedAsyncResult()
    data class Failed(val msg: String) : UbiFormattedAsyncResult()

    /**
     * Only Loading needs the Context, for its localized resource string; Success and Failed return
     * their text unchanged, so the output cannot tell them apart.
     */
    fun result(context: Context): String {
        return when (this) {
            is Loading -> context.getString(R.string.Loading)
            is Failed -> this.msg
            is Success -> this.msg
        }
    }
}
