/*
 * Holds observable WebView page state as MutableStateFlows that other code writes and collects.
 * goBack reaches the held WebView, if there is one.
 */
package com.melrorio.android.iotconsole.components.ubi_web_view.ubi_h5_engine

import android.net.Uri
import android.webkit.WebView
import kotlinx.coroutines.flow.MutableStateFlow

class UbiH5State {
    val webView: MutableStateFlow<WebView?> = MutableStateFlow(null)
    val canGoBack: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val currentUrl: MutableStateFlow<Uri?> = MutableStateFlow(null)
    val title: MutableStateFlow<String?> = MutableStateFlow(null)
    var subtitle: MutableStateFlow<String?> = MutableStateFlow(null)

    fun goBack () {
        webView.value?.apply {
            // Posting queues the step on the WebView's UI thread. Inside it, canGoBack and goBack
            // resolve to the WebView's own methods, which check its real history rather than the
            // canGoBack flow.
            post {
                if (canGoBack()) {
                    goBack()
                }
            }
        }
    }

    companion object {
        fun default (): UbiH5State {
            return UbiH5State()
        }
    }
}
