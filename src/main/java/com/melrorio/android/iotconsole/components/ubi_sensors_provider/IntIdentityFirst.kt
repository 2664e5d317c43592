/*
 * Function object returning its integer argument unchanged, e.g. 5 gives 5.
 */
package com.melrorio.android.iotconsole.components.ubi_sensors_provider

private object IntIdentityFirst : (Int) -> Int {
    override fun invoke(p1: Int): Int = p1
}
