/*
 * Another identity mapping: returns the given index as it is.
 */
package com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider

internal object IdentityIndexSecond : (Int) -> Int {
    override operator fun invoke(index: Int) = index
}
