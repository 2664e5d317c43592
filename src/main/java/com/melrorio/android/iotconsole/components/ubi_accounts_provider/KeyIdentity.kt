/*
 * Returns the given index unchanged, so index 5 yields key 5.
 */
package com.melrorio.android.iotconsole.components.ubi_accounts_provider

internal object KeyIdentity : (Int) -> Int {
    override fun invoke(index: Int): Int = index
}
