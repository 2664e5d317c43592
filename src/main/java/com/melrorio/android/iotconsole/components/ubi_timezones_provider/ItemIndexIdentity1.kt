/*
 * Identity index mapping: invoking it returns the index unchanged, so 3 gives 3.
 */
package com.melrorio.android.iotconsole.components.ubi_timezones_provider

private object ItemIndexIdentity1 : (Int) -> Int {
    override fun invoke(index: Int): Int = index
}
