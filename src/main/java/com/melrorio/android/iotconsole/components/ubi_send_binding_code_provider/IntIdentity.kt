/*
 * Function object that returns its Int argument unchanged, so 5 maps to 5.
 */
package com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider

internal object IntIdentity : (Int) -> Int {
    override fun invoke(p1: Int): Int = p1
}
