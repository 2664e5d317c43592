package com.melrorio.android.iotconsole.push

import android.app.Application
import android.os.Bundle
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.account.ShadowWebViewCompat
import com.melrorio.android.iotconsole.account.ShadowWebViewFeature
import com.melrorio.android.iotconsole.account.postToBridge
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitForText
import com.melrorio.android.iotconsole.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Issue 15 job 6: on the China region (the only one whose pages open the top-up panel) a page asks for a
 * top-up; WeChat's pay result reaches WXPayEntryActivity, which relays it to the panel, and the panel hands
 * it to the page. Nothing is paid unless WeChat says so: here the test's own WeChat answer says paid.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class], instrumentedPackages = ["androidx.webkit"])
class WeChatPayResultTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(ChinaRegionOnStandIn()).around(compose)

    /** WeChat's answer to the pay request, sent the way the WeChat app sends it (the SDK's own channel). */
    private fun weChatPayResult(errCode: Int): android.content.Intent {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val bundle = Bundle()
        PayResp().apply { this.errCode = errCode; prepayId = "wx-prepay-1" }.toBundle(bundle)
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            content = "weixin://sendresp?appid=${WXPayEntryActivity.APP_ID}"
            this.bundle = bundle
        })
        return generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == WXPayEntryActivity::class.java.name }
    }

    @Test
    fun thePayResultReachesTheTopUpPanelAndThePage() {
        compose.signIn()
        compose.onNodeWithTag("UbiNavTabs_Discover").performClick()
        compose.waitUntil(30_000) { ShadowWebViewCompat.registrations.any { it.jsObjectName == "ubiJSHook" } }
        val page = postToBridge("""{"action":"PushTopUp"}""")
        compose.waitForText("Top up")

        Robolectric.buildActivity(WXPayEntryActivity::class.java, weChatPayResult(0)).setup()
        compose.waitUntil(10_000) { page.replies.isNotEmpty() }
        // "9000": paid, the code the panel hands on for a successful pay.
        assertEquals("9000", page.replies.single().getString("response"))
    }
}
