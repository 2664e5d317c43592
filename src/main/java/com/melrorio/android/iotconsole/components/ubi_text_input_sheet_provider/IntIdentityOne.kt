/*
 * File-private function object returning its Int argument unchanged.
 */
package com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider

private object IntIdentityOne : (Int) -> Int {
    override fun invoke(value: Int): Int {
        return value
    }
}
