/*
 * Hides the extra context action menu, then opens a fixed bridge-test web page in the H5 viewer
 * route. It does this by URL-encoding the target address and passing the route string built from
 * it to the navigation callback.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class BridgeTestClickAction(
    private val onNavigate: (String) -> Unit,
    private val additionalContextActionMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        additionalContextActionMenuExpanded.value = false
        val targetUrl = "http://app-h5.vendor.example/bridge-test"
        // Encoding turns characters such as ':' and '/' into %3A and %2F, so the full address is
        // passed to the route builder as a single type value.
        val encodedTargetUrl = URLEncoder.encode(targetUrl, StandardCharsets.UTF_8.toString())
        val urlString = UbiNavRoute.viewH5Page.urlVirtualField(
            id = "H5 Back Button Test",
            type = encodedTargetUrl
        )
        onNavigate(urlString)
    }
}
