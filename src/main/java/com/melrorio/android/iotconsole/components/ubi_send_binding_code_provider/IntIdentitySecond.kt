/*
 * A second Int identity function object; any input, such as -3, comes back unchanged.
 */
package com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider

internal object IntIdentitySecond : (Int) -> Int {
    override fun invoke(p1: Int): Int = p1
}
