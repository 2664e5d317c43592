/*
 * Holds two fixed pieces of composable row content, one showing the localized Save string and one
 * the literal text Reload, each kept as a single shared lambda value so every use reuses the same
 * instance.
 */
package com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R

internal object ComposableSingletons {
    internal object UbiWechatBindingProviderPanel {
        @Suppress("UnusedReceiverParameter")
        internal val lambda_1: @Composable() (RowScope.() -> Unit) = {
            Text(
                text = stringResource(R.string.Save),
            )
        }
        /**
         * Unlike lambda_1, this label is a hard-coded string, so it stays the same in every
         * locale.
         */
        @Suppress("UnusedReceiverParameter")
        internal val lambda_2: @Composable() (RowScope.() -> Unit) = {
            Text(
                text = "Reload",
            )
        }
    }
}
