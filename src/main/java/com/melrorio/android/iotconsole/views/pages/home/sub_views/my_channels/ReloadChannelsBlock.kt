/*
 * Builds a coroutine block that reloads the given model with the captured context when run.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal fun reloadChannelsBlock(
    model: UbiMyChannelsListUiViewModel,
    context: Context,
): suspend CoroutineScope.() -> Unit =
    {
        model.reload(context)
    }
