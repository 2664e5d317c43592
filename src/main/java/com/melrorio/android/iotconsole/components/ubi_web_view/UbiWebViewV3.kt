/*
 * Hosts an H5 page in a Compose WebView and wires it to native features. Top-level StateFlows hold
 * the scan, prompt, photo picker, top-up and web view provider states. The composable collects
 * them and passes their current values to the UbiWebMessageListenerV3 registered as "ubiJSHook".
 * It also draws the matching provider modifiers over the page. Page callbacks write the subtitle,
 * title, canGoBack and the WebView itself into the caller's UbiH5State, and loading progress keeps
 * a LoadingDialog shown until it reaches 100.
 */
package com.melrorio.android.iotconsole.components.ubi_web_view

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.google.accompanist.web.AccompanistWebChromeClient
import com.google.accompanist.web.AccompanistWebViewClient
import com.google.accompanist.web.WebView
import com.google.accompanist.web.rememberWebViewState
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_map_picker_provider.LoadingDialog
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerModifier
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderModifier
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState
import com.melrorio.android.iotconsole.components.ubi_top_up_provider.UbiTopUpProviderModifier
import com.melrorio.android.iotconsole.components.ubi_top_up_provider.UbiTopUpProviderState
import com.melrorio.android.iotconsole.components.ubi_web_view.ubi_h5_engine.UbiH5State
import com.melrorio.android.iotconsole.components.ubi_dialogs.events.UbiDialogEventDelegate
import com.melrorio.android.iotconsole.entities.base.LatLng
import com.melrorio.android.iotconsole.services.utils.ULog
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 操作 H5
 */
private val ubiScanCodeProviderStateFlow = MutableStateFlow(UbiScanCodeProviderState())
/**
 * These flows are private top-level values, so every UbiWebViewV3 call in the process collects the
 * same state objects. Each asStateFlow pair exposes a read-only view of its mutable flow.
 */
private val ubiScanCodeProviderState = ubiScanCodeProviderStateFlow.asStateFlow()
private val ubiPromptProviderStateFlow = MutableStateFlow(UbiPromptProviderState())
private val ubiPromptProviderState = ubiPromptProviderStateFlow.asStateFlow()
private val ubiPhotoPickerStateFlow = MutableStateFlow(UbiPhotoPickerState())
private val ubiPhotoPickerState = ubiPhotoPickerStateFlow.asStateFlow()
private val ubiTopUpProviderStateFlow = MutableStateFlow(UbiTopUpProviderState())
private val ubiTopUpProviderState = ubiTopUpProviderStateFlow.asStateFlow()
private val ubiWebViewStateFlow = MutableStateFlow(UbiWebViewState())
private val ubiWebViewState = ubiWebViewStateFlow.asStateFlow()

private fun allowedOriginRules(url: String): Set<String> {
    val uri = Uri.parse(url)
    val scheme = uri.scheme?.lowercase()
    val host = uri.host?.lowercase()
    if ((scheme == "http" || scheme == "https") && !host.isNullOrEmpty()) {
        val port = if (uri.port != -1) ":${uri.port}" else ""
        return setOf("$scheme://$host$port")
    }
    return setOf("*")
}

@Composable
fun UbiWebViewV3(
    // 网址
    initString: MutableState<String>,
    h5State: UbiH5State,
    onNavigate: (url: String) -> Unit,
    onNavigateBack: (() -> Unit)? = null,
    latLng: MutableState<LatLng>? = null
) {
    // Runs on every recomposition, so the initial URL is logged each time.
    ULog("UbiWebView:${initString.value}")
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Remembered, so the client keeps the context and h5State captured in the first composition.
    val webClient = remember {
        object : AccompanistWebViewClient() {
            // 这里要拦截pdf 的连接
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // The ".pdf" check ignores case, so "a.PDF" matches, but "a.pdf?x=1" does not
                // because the URL must end with the suffix.
                val url = request.url.toString()
                // 判断路径是否为PDF
                if (url.endsWith(".pdf", true)) {
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // If no app can handle the intent, the exception is swallowed and the link is
                    // still blocked, so nothing happens.
                    try {
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true // 阻止WebView加载这个URL
                }
                // 带有 _system 的链接交给系统打开
                if (url.contains("_system")) {
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    try {
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true // 阻止WebView加载这个URL
                }
                // Returning false lets the WebView load every other URL itself.
                return false
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                try {
                    // evaluateJavascript passes the result as a JSON string, so a subtitle "Hi"
                    // arrives as "\"Hi\"" and is stripped to Hi. A page without the meta tag
                    // yields an empty subtitle.
                    view?.evaluateJavascript(
                        """(function() {
    var meta = document.querySelector('meta[name="subtitle"]');
    return meta ? meta.content : "";
})();"""
                    ) { str ->
                        h5State.subtitle.value = str.removeSurrounding("\"")
                    }
                    // The scrollbar is only ever switched off here, never back on, so after one
                    // page sets scrollable to "false" later pages in this WebView keep it hidden.
                    view?.evaluateJavascript(
                        """document.head.querySelector('[name="scrollable"]')?.content || ''"""
                    ) { str ->
                        val result = str.trim('"').lowercase()
                        if (result == "false" && view.isVerticalScrollBarEnabled) {
                            view.isVerticalScrollBarEnabled = false
                            // 滚动到最上方隐藏垂直滚动条
                            view.scrollTo(0, 0)
                        }
                    }
                } catch (e: Exception) {
                }
            }

            /**
             * Only delegates to the base class.
             */
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            /**
             * Only delegates to the base class.
             */
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                try {
                    // Refreshed after each history change so that callers reading canGoBack see
                    // the current back-stack state.
                    h5State.canGoBack.value = view?.canGoBack() == true
                } catch (e: Exception) {
                }
            }
        }
    }
    // Starts as true so the loading dialog shows before the first progress callback arrives.
    val isLoading = remember {
        mutableStateOf(true)
    }
    // Not wrapped in remember, so a new chrome client object is built on each recomposition.
    val webChromeClient = object : AccompanistWebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // 进度到了100就关闭loading
            isLoading.value = newProgress < 100
        }

        override fun onReceivedTitle(view: WebView, title: String?) {
            try {
                // Cuts the title at the first "?", so "host.test/p?x=1" becomes "host.test/p". A
                // null title makes indexOf return null, which is not -1, so the result stays null.
                val rmUrlTitle = if (title?.indexOf("?") == -1) title else {
                    title?.substring(0, title.indexOf("?"))
                }
                val rmTitle =
                    rmUrlTitle?.replace("https://", "")?.replace("http://", "")

                val rmViewUrl = view?.url?.replace("https://", "")?.replace("http://", "")
                val checkUrl =
                    view != null && view.url != null && rmViewUrl != null && rmViewUrl.indexOf(
                        rmTitle.toString()
                    ) == 0
                // 标题就是网址时不更新标题
                if (!checkUrl) {
                    h5State.title.value = title
                }
            } catch (e: Exception) {
            }
        }

        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // The alert is shown asynchronously on the composition scope.
            scope.launch {
                (UbiApp.singleton.dialogEventDispatcher as UbiDialogEventDelegate).showAlertAsync(
                    context.getString(R.string.MelroRio), message ?: ""
                )
            }
            // The result is confirmed at once, so the page's script continues without waiting for
            // the user to dismiss the dialog.
            if (result != null) {
                result.confirm()
            }
            // Returning true marks the alert as handled, so the WebView shows no dialog of its
            // own.
            return true
        }
    }
    // Shared with the message listener, which can read and change it. It is reset to 0 when this
    // composable leaves the composition.
    val clickCount = remember {
        mutableStateOf(0)
    }
    val scanCodeProviderState: State<UbiScanCodeProviderState> = ubiScanCodeProviderState.collectAsState()
    val photoPickerState: State<UbiPhotoPickerState> = ubiPhotoPickerState.collectAsState()
    val promptProviderState: State<UbiPromptProviderState> = ubiPromptProviderState.collectAsState()
    val topUpProviderState: State<UbiTopUpProviderState> = ubiTopUpProviderState.collectAsState()
    val webViewState: State<UbiWebViewState> = ubiWebViewState.collectAsState()
    // Built on every recomposition without remember. The listener keeps whichever instance existed
    // when onCreated ran.
    val viewModel = UbiWebViewModelV3()
    DisposableEffect(Unit) {
        onDispose {
            // 离开时重置 clickCount
            clickCount.value = 0
        }
    }

    // The initial URL is read once here. Later page navigation happens inside the WebView rather
    // than through initString.
    val webState = rememberWebViewState(initString.value)

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // captureBackPresses is false, so back handling is left to the caller, which can use
        // h5State.canGoBack and h5State.webView.
        WebView(
            state = webState,
            modifier = Modifier
                .fillMaxSize()
                .background(UbiAppStyle.styleSheet.melroRioBackgroundColor),
            captureBackPresses = false,
            onCreated = {
                it.setBackgroundColor(Color.TRANSPARENT)
                it.settings.javaScriptEnabled = true
                it.settings.domStorageEnabled = true
                it.settings.loadWithOverviewMode = true;
                it.settings.useWideViewPort = true;
                it.settings.textZoom = 92;
                // 注册 H5 调用原生的消息通道 ubiJSHook
                if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    // The channel exists only where WEB_MESSAGE_LISTENER is supported. The origin
                    // rule comes from the initial URL, so pages on other origins cannot post to it
                    // unless the rule is "*". The provider states are passed as their values at
                    // creation time.
                    WebViewCompat.addWebMessageListener(
                        it,
                        "ubiJSHook",
                        allowedOriginRules(initString.value),
                        UbiWebMessageListenerV3(
                            context,
                            viewModel,
                            clickCount,
                            scanCodeProviderState.value,
                            webViewState.value,
                            photoPickerState.value,
                            promptProviderState.value,
                            topUpProviderState.value,
                            onNavigate,
                            onNavigateBack,
                            latLng
                        )
                    )
                }
                h5State.webView.value = it
            },
            onDispose = {},
            client = webClient,
            chromeClient = webChromeClient,
            factory = {
                WebView(it)
            }
        )
        // Children drawn after the WebView in the Box sit above it, so the loading dialog and
        // provider overlays cover the page.
        LoadingDialog(isLoading.value)
        UbiScanCodeProviderModifier(scanCodeProviderState.value)
        UbiPromptProvider(promptProviderState.value)
        UbiPhotoPickerModifier(photoPickerState.value)
        UbiTopUpProviderModifier(topUpProviderState.value)
        // The web view modifier is drawn last, above the other provider overlays.
        UbiWebViewModifier(webViewState.value)
    }
}
