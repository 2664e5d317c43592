/*
 * Identity mapping on Int, as a singleton visible only here.
 */
package com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider

private object IntIdentityTwo : (Int) -> Int {
    override fun invoke(value: Int): Int {
        return value
    }
}
