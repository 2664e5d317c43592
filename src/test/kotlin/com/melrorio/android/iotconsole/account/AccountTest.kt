/*
 * Checks the Me tab for a new TestAccount: its e-mail and standard rows show, top-up rows stay
 * hidden and the avatar loads. It also checks that picking a library image uploads it and repoints
 * the avatar. Avatar loading is watched through UbiImageLoader's state flow for the URL that
 * getAvatarURLString builds at size 144. The upload test fakes the system picker with Robolectric
 * shadows: it registers PNG bytes for a content URI, grants read permissions, catches the started
 * pick intent and returns the URI as its result.
 */
package com.melrorio.android.iotconsole.account

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.screenText
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.waitForText
import com.melrorio.android.iotconsole.components.ubi_async_image.ImageResult
import com.melrorio.android.iotconsole.components.ubi_async_image.UbiImageLoader
import com.melrorio.android.iotconsole.entities.account.getAvatarURLString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** The Me tab: the account, its rows and the avatar. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    @Test
    fun meTabShowsTheAccount() {
        val account = TestAccount.create()
        compose.openMeTab(account)
        compose.waitForText("user${account.userId}@example.com")
        val screen = compose.screenText()
        // A missing row fails with the row's name as the message.
        for (row in listOf("Inbox", "Version", "Settings", "Profile", "About")) assertTrue(row, screen.contains(row))
        // A custom-region server has no top-up: the balance, plan and top-up rows stay hidden.
        assertFalse(screen, screen.contains("Top-up history"))
        // The avatar is the account's image on the server.
        val avatar = UbiAuthService.shared().currentAccount.value!!.getAvatarURLString(compose.activity, 144)!!
        // Polls until the loader's state for that URL becomes a RasterImage.
        compose.waitUntil(10_000) { UbiImageLoader.getImageStateFlow(avatar).value is ImageResult.RasterImage }
    }

    @Test
    fun changeAvatarUploadsThePickedImage() {
        val account = TestAccount.create()
        compose.openMeTab(account)
        val picked = Uri.parse("content://media/external/images/media/42")
        // An 8x8 ARGB bitmap compressed to PNG at quality 100 gives real image bytes for the app
        // to decode from the picked URI.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(compose.activity.contentResolver).registerInputStream(picked, png.inputStream())
        // Both the older storage permission and the media-images permission are granted, so
        // whichever one the app checks, the flow does not stop at a permission request.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES)

        compose.onNodeWithText("Change avatar").performClick()
        compose.waitForText("Choose from library")
        compose.onNodeWithText("Choose from library").performClick()
        // peekNextStartedActivityForResult waits without consuming the request;
        // nextStartedActivityForResult then takes it.
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        // RESULT_OK with the URI as data completes the pick as a gallery app would.
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))

        compose.waitForText("Avatar updated")
        val avatar = account.record.get("avatar_base").asString
        // The account's avatar_base must be a key in the server's uploads map, which shows the
        // bytes were stored under that name.
        assertTrue(avatar, TestStandIns.standIns.store.uploads.containsKey(avatar))
        // The Me tab's avatar now loads the uploaded image.
        val url = UbiAuthService.shared().currentAccount.value!!.getAvatarURLString(compose.activity, 144)!!
        // The rebuilt avatar URL must embed the new avatar_base, and then it must load as a raster
        // image.
        assertTrue(url, url.contains(avatar))
        compose.waitUntil(10_000) { UbiImageLoader.getImageStateFlow(url).value is ImageResult.RasterImage }
    }
}
