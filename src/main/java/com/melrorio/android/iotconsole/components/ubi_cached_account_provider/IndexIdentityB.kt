/*
 * Identity mapping that returns each index unchanged, usable as an (Int) -> Int.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

internal object IndexIdentityB : (Int) -> Int {
    override fun invoke(index: Int): Int = index
}
