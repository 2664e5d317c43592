/*
 * Second identity function object: each integer comes back unchanged, e.g. 7 gives 7.
 */
package com.melrorio.android.iotconsole.components.ubi_sensors_provider

private object IntIdentitySecond : (Int) -> Int {
    override fun invoke(p1: Int): Int = p1
}
