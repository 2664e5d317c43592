/*
 * Holds a loaded value's state: pending, failed with a message, or ready.
 */
package com.melrorio.android.iotconsole.extensions

sealed class ViewData<out T>{
    data object Pending : ViewData<Nothing>()
    data class Error(val error: String) : ViewData<Nothing>()
    data class Ready<out T>(val data: T) : ViewData<T>()
}
