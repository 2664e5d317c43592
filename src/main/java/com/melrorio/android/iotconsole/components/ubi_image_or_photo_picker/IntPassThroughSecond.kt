/*
 * Another identity function over Int, returning its argument unchanged.
 */
package com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker

internal object IntPassThroughSecond : (Int) -> Int {

    override fun invoke(value: Int): Int = value
}
