/*
 * Wraps an add callback as a function object; invoking it runs onRequestAdd.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

class TitleBarAddRequest(
    private val onRequestAdd: () -> Unit,
) : () -> Unit {
    override fun invoke() = invokeAdd()

    fun invokeAdd() {
        onRequestAdd()
    }
}
