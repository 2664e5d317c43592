/*
 * Hides the extra context action menu and opens a debug page from a fixed local-network address in
 * the H5 viewer route, with the same encode-and-navigate steps as the other H5 click actions.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class DebugH5ClickAction(
    private val onNavigate: (String) -> Unit,
    private val additionalContextActionMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        additionalContextActionMenuExpanded.value = false
        val targetUrl =
            "http://192.168.3.11:8000?platform=android&timestamp=" + java.util.Date().time
        // The '?', '=' and '&' of the query become %3F, %3D and %26, so the query stays inside the
        // encoded value.
        val encodedTargetUrl = URLEncoder.encode(targetUrl, StandardCharsets.UTF_8.toString())
        val urlString = UbiNavRoute.viewH5Page.urlVirtualField(
            id = "H5 Back Button Test",
            type = encodedTargetUrl
        )
        onNavigate(urlString)
    }
}
