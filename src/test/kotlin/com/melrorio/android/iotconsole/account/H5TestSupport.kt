package com.melrorio.android.iotconsole.account

import android.net.Uri
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebMessagePortCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitForText
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/*
 * Robolectric's WebView has no Chromium engine, so it offers no web message listener and the app's
 * H5 bridge (ubiJSHook) is never registered. These test shadows stand in for the engine: the feature
 * is reported and the listener the app registers is kept, so a test can post to it as a page would.
 * Use with @Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class], instrumentedPackages = ["androidx.webkit"]).
 */

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    class Registration(val webView: WebView, val jsObjectName: String, val allowedOriginRules: Set<String>, val listener: WebViewCompat.WebMessageListener)

    companion object {
        val registrations = mutableListOf<Registration>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(webView: WebView, jsObjectName: String, allowedOriginRules: Set<String>, listener: WebViewCompat.WebMessageListener) {
            registrations += Registration(webView, jsObjectName, allowedOriginRules, listener)
        }
    }
}

/** The page's end of the message channel: keeps what the app posts back. */
class PagePort : WebMessagePortCompat() {
    val replies = mutableListOf<JSONObject>()
    override fun postMessage(message: WebMessageCompat) { replies += JSONObject(message.data!!) }
    override fun close() {}
    override fun setWebMessageCallback(callback: WebMessageCallbackCompat) {}
    override fun setWebMessageCallback(handler: Handler?, callback: WebMessageCallbackCompat) {}
    override fun getFrameworkPort() = throw UnsupportedOperationException()
    override fun getInvocationHandler() = throw UnsupportedOperationException()
}

/** Posts [json] to the ubiJSHook bridge of the H5 page shown last, with a port for the reply, as the page's script does. */
fun postToBridge(json: String): PagePort {
    val registration = ShadowWebViewCompat.registrations.last { it.jsObjectName == "ubiJSHook" }
    val port = PagePort()
    val origin = Uri.parse(registration.webView.url ?: "about:blank")
    registration.listener.onPostMessage(registration.webView, WebMessageCompat(json, arrayOf(port)), origin, true,
        object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) {}
            override fun postMessage(arrayBuffer: ByteArray) {}
        })
    return port
}

/** Signs in and opens the server's help-center Portal module as an H5 page; answers the page's title. */
fun ComposeTestRule.openPortalH5Page(): String {
    ShadowWebViewCompat.registrations.clear()
    signIn()
    val module = UbiAuthService.shared().extendedModules["Portal"]!!.single { it.id == "help-center" }
    onNodeWithTag("UbiNavTabs_Portal").performClick()
    waitForText(module.localizedLabel)
    onNodeWithText(module.localizedLabel).performClick()
    waitUntil(30_000) { ShadowWebViewCompat.registrations.lastOrNull()?.webView?.let { shadowOf(it).lastLoadedUrl } != null }
    val webView = ShadowWebViewCompat.registrations.last().webView
    runOnUiThread { webView.engineLoaded(shadowOf(webView).lastLoadedUrl) }
    return module.localizedLabel
}

/** What the WebView engine does once a page has loaded: history entry, progress 100, history change reported. */
fun WebView.engineLoaded(url: String) {
    val shadow = shadowOf(this)
    shadow.pushEntryToHistory(url)
    shadow.webChromeClient.onProgressChanged(this, 100)
    shadow.webViewClient.doUpdateVisitedHistory(this, url, false)
}

/** The WebViews in [view]'s tree. */
fun webViews(view: View): List<WebView> = when (view) {
    is WebView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
    else -> emptyList()
}
