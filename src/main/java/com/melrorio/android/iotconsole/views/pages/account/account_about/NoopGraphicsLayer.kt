/*
 * Graphics layer block that sets nothing, so layered content draws unchanged, unlike
 * AlphaGraphicsLayer.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_about

import androidx.compose.ui.graphics.GraphicsLayerScope

internal object NoopGraphicsLayer : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // noop
    }
}
