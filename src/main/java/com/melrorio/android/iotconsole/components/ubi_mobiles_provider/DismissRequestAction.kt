/*
 * Wraps a dismiss callback as a function object that forwards each call.
 */
package com.melrorio.android.iotconsole.components.ubi_mobiles_provider

internal class DismissRequestAction(
    private val onDismissRequest: () -> Unit
) : () -> Unit {

    override fun invoke() {
        onDismissRequest()
    }
}
