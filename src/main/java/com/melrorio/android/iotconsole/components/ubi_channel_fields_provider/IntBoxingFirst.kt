/*
 * Identity function over Int that returns each input unchanged.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

internal class IntBoxingFirst : (Int) -> Int {

    override fun invoke(it: Int): Int {
        return it
    }

}
