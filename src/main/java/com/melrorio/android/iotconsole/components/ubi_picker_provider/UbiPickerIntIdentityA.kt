/*
 * Int function that returns its argument unchanged, so 3 gives 3.
 */
package com.melrorio.android.iotconsole.components.ubi_picker_provider

private object UbiPickerIntIdentityA : (Int) -> Int {
    override fun invoke(x: Int): Int = x
}
