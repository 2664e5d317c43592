/*
 * Checks under Robolectric that the generated IDs for the app name string and the alipay drawable
 * equal fixed values, and that the Cancel string and the alipay image still load.
 */
package com.melrorio.android.iotconsole

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun pinnedIdsLoadTheirResources() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        assertEquals(0x7f100000, R.string.APP_NAME)
        assertEquals("Cancel", context.getString(R.string.Cancel))
        assertEquals(0x7f0700b1, R.drawable.alipay)
        // The cast throws if the drawable is not a bitmap, and a positive width shows the image
        // was decoded.
        val alipay = context.getDrawable(R.drawable.alipay) as BitmapDrawable
        assertTrue(alipay.bitmap.width > 0)
    }
}
