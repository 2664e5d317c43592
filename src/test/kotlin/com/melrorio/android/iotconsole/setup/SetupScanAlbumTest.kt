package com.melrorio.android.iotconsole.setup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitForText
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 1, album path: a photo of a device's QR code, picked from the album, opens that device's setup. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SetupScanAlbumTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    @Test
    fun pickedPhotoOfADeviceCodeOpensSetupForItsChannel() {
        val picked = Uri.parse("content://media/external/images/media/7")
        shadowOf(compose.activity.contentResolver).registerInputStream(picked, qrPhoto("ALBUMQR01 melrorio-ws1").inputStream())
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES)
        compose.signIn()
        compose.openHomeOverflow()
        compose.waitForText("Set up device")
        compose.onNodeWithText("Set up device").performClick()
        compose.waitForText("Album")
        // (The app's permission request at its start is left unanswered.)
        while (shadowOf(compose.activity).nextStartedActivityForResult != null) Unit
        compose.onNodeWithText("Album").performClick()
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))

        compose.waitForText("WiFi")
        val channel = TestStandIns.standIns.store.find("channels", "serial", "ALBUMQR01")
        assertEquals("melrorio-ws1", channel?.get("product_id")?.asString)
    }
}

/** A photo (PNG) of the QR code holding [text]: black modules on white, large as a camera takes it. */
private fun qrPhoto(text: String): ByteArray {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 1200, 1200)
    val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    for (y in 0 until matrix.height) for (x in 0 until matrix.width) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}
