/*
 * Function that ignores its argument and always returns null.
 */
package com.melrorio.android.iotconsole.components.ubi_picker_provider

private object UbiPickerNullItemKey : (Any?) -> Nothing? {
    override fun invoke(x: Any?): Nothing? = null
}
