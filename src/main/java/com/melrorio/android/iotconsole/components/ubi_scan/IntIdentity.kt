/*
 * Holds a function object that returns its Int argument unchanged: 5 maps to 5.
 */
package com.melrorio.android.iotconsole.components.ubi_scan

private object IntIdentity : (Int) -> Int {
    override fun invoke(x: Int) = x
}
