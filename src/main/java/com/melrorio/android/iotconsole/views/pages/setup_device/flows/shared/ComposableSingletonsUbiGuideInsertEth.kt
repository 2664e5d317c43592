/*
 * Keeps a single Compose lambda that shows the localized Close label at 16sp inside a RowScope, so
 * a close button's content is built once and shared.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows.shared

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

internal object ComposableSingletonsUbiGuideInsertEth {

    // Content of the close button: the "Close" label at 16sp.
    private val closeLabel: @Composable RowScope.() -> Unit = {

        Text(
            text = stringResource(R.string.Close),
            fontSize = 16.sp
        )

    }

    /**
     * composableLambdaInstance wraps closeLabel under the fixed key with tracked set to false; the
     * unchecked cast turns the returned ComposableLambda back into the declared RowScope function
     * type.
     */
    @Suppress("UNCHECKED_CAST")
    internal val `lambda-1`: @Composable RowScope.() -> Unit = composableLambdaInstance(

        -567533319,

        false,

        closeLabel

    ) as @Composable RowScope.() -> Unit
}
