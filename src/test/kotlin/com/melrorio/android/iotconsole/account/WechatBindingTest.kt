package com.melrorio.android.iotconsole.account

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.google.gson.JsonNull
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.push.ChinaRegionOnStandIn
import com.melrorio.android.iotconsole.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * Issue 12 job 4: Profile -> WeChat on the China region (the only one with WeChat binding) shows the
 * binding QR code, fetched from the stand-in off the main thread.
 */
@RunWith(RobolectricTestRunner::class)
class WechatBindingTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(ChinaRegionOnStandIn()).around(compose)

    /** Whether each QR request was made on the main thread (the JVM asks the proxy selector on the calling thread). */
    private val qrRequestsOnMain = mutableListOf<Boolean>()
    private val systemProxySelector = ProxySelector.getDefault()

    init {
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> {
                if (uri.path.endsWith("accounts/oauth/wechat/qrcode")) synchronized(qrRequestsOnMain) {
                    qrRequestsOnMain += Looper.getMainLooper().isCurrentThread
                }
                return systemProxySelector.select(uri)
            }
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) = systemProxySelector.connectFailed(uri, sa, ioe)
        })
    }

    @After
    fun restoreProxySelector() = ProxySelector.setDefault(systemProxySelector)

    @Test
    fun theBindingQrCodeShowsAndCanBeSaved() {
        val account = TestAccount.create()
        // The server answers null for a WeChat that is not bound (the app reads "null" as unbound).
        account.record.add("openid_wechat", JsonNull.INSTANCE)
        compose.openMeTab(account)
        compose.onNodeWithText("Profile").performScrollTo().performClick()
        compose.waitForText("Push key")

        compose.onNodeWithText("WeChat").performClick()
        compose.waitForText("Link WeChat") // the panel's title
        compose.waitUntil(10_000) { synchronized(qrRequestsOnMain) { qrRequestsOnMain.isNotEmpty() } }
        assertEquals(listOf(false), synchronized(qrRequestsOnMain) { qrRequestsOnMain.toList() })
        compose.waitForIdle()

        // The QR image (drawn only once the code is valid) fills the panel's width at its bottom; a long
        // press on it saves it.
        compose.onAllNodes(isRoot()).onLast().performTouchInput {
            longClick(Offset(width / 2f, height - width / 2f))
        }
        compose.waitForText("QR code saved to your photos")
    }
}
