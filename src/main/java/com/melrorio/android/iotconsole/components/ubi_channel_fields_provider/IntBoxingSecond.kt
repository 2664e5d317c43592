/*
 * Identity function over Int, like IntBoxingFirst; returns its argument unchanged.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

internal class IntBoxingSecond : (Int) -> Int {

    override fun invoke(it: Int): Int {
        return it
    }

}
