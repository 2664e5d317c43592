/*
 * Holds a lambda that renders an integer as its decimal text.
 */
package com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider

private val convertedMetadataValue: (value: Int) -> CharSequence = { value ->
    Integer.toString(value)
}
