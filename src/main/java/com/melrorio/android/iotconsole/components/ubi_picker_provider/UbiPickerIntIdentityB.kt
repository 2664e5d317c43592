/*
 * Second Int function returning its argument unchanged; 7 maps to 7.
 */
package com.melrorio.android.iotconsole.components.ubi_picker_provider

private object UbiPickerIntIdentityB : (Int) -> Int {
    override fun invoke(x: Int): Int = x
}
