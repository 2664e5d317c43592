/*
 * Holds one cached composable lambda that wraps the icon content from
 * ComposableSingletonsUbiGatewaysProviderPanelKt1, cast to (Composer, Int) -> Unit so callers
 * reuse one instance.
 */
package com.melrorio.android.iotconsole.components.ubi_gateways_provider

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsUbiGatewaysProviderPanelKt {
    @Suppress("UNCHECKED_CAST")
    var `lambda-1`: (Composer, Int) -> Unit = composableLambdaInstance(
        -685308176,
        false,
        ComposableSingletonsUbiGatewaysProviderPanelKt1.INSTANCE
    ) as (Composer, Int) -> Unit
}
