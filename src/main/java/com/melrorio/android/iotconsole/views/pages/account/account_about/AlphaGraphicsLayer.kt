/*
 * Graphics layer block that sets alpha to 0.9, so the layered content draws slightly translucent.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_about

import androidx.compose.ui.graphics.GraphicsLayerScope

internal object AlphaGraphicsLayer : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = 0.9f
    }
}
