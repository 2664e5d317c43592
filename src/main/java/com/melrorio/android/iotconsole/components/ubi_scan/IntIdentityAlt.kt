/*
 * A second identity function object for Int, visible only within this file.
 */
package com.melrorio.android.iotconsole.components.ubi_scan

private object IntIdentityAlt : (Int) -> Int {
    override fun invoke(x: Int) = x
}
