/*
 * Hides the extra context action menu and opens a fixed back-button test page in the H5 viewer. It
 * encodes the page address and passes it, with a fixed title, to the route builder before
 * navigating.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class H5BackTestClickAction(
    private val onNavigate: (String) -> Unit,
    private val additionalContextActionMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        additionalContextActionMenuExpanded.value = false
        val targetUrl = "http://app-h5.vendor.example/vanilla-test/h5-back-test.html"
        // UTF-8 encoding turns the path slashes into %2F, so the nested path is passed as one
        // encoded value.
        val encodedTargetUrl = URLEncoder.encode(targetUrl, StandardCharsets.UTF_8.toString())
        val urlString = UbiNavRoute.viewH5Page.urlVirtualField(
            id = "H5 Back Button Test",
            type = encodedTargetUrl
        )
        onNavigate(urlString)
    }
}
