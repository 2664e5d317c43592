/*
 * Keeps one shared composable lambda that renders the widget debug info view as widget content.
 */
package com.melrorio.android.iotconsole.widgets

import androidx.compose.runtime.Composable

import com.melrorio.android.iotconsole.widgets.utils.UbiAppWidgetDebugInfoUi

object ComposableSingletonsUbiAppWidgetKt {

    internal val lambda_1: @Composable () -> Unit = {
        UbiAppWidgetDebugInfoUi()
    }
}
