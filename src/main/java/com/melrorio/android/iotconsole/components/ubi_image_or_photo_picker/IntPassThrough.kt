/*
 * Identity function over Int: every value comes back unchanged.
 */
package com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker

internal object IntPassThrough : (Int) -> Int {

    override fun invoke(value: Int): Int = value
}
