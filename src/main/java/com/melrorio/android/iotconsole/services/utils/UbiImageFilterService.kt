/*
 * A stateless object offering sepia, bloom, monochrome and gamma filters. Each takes a Bitmap plus
 * tuning values and returns a new Bitmap of the same width and height. Calls share no state, so
 * they may be made in any order.
 */
package com.melrorio.android.iotconsole.services.utils

import android.graphics.Bitmap

// Each filter currently returns a blank bitmap with the input's size and config.
object UbiImageFilterService {
    fun sepiaFilter(input: Bitmap, intensity: Float): Bitmap {
        // input.config may be null, so ARGB_8888 is used as the fallback config. The same fallback
        // repeats in every filter below.
        val output = Bitmap.createBitmap(input.width, input.height, input.config ?: Bitmap.Config.ARGB_8888)
        return output
    }

    fun bloomFilter(input: Bitmap, intensity: Float, radius: Float): Bitmap {
        val output = Bitmap.createBitmap(input.width, input.height, input.config ?: Bitmap.Config.ARGB_8888)
        return output
    }

    fun colorMonochromeFilter(input: Bitmap, intensity: Float): Bitmap {
        val output = Bitmap.createBitmap(input.width, input.height, input.config ?: Bitmap.Config.ARGB_8888)
        return output
    }

    fun gammaFilter(input: Bitmap, power: Float): Bitmap {
        val output = Bitmap.createBitmap(input.width, input.height, input.config ?: Bitmap.Config.ARGB_8888)
        return output
    }
}
