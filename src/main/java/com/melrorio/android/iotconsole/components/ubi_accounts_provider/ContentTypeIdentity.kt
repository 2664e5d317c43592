/*
 * Returns the given index unchanged, so 3 maps to 3.
 */
package com.melrorio.android.iotconsole.components.ubi_accounts_provider

internal object ContentTypeIdentity : (Int) -> Int {
    override fun invoke(index: Int): Int = index
}
