/*
 * Holds two composable lambdas for the widget configuration screen as single shared instances, so
 * every caller reuses the same object instead of building a new lambda.
 */
package com.melrorio.android.iotconsole.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * Shared composable lambdas of the widget configuration screen.
 */
object ComposableSingletonsUbiAppWidgetConfigureUiKt {

    /**
     * Channel label tinted with the app style sheet's text color; it has no receiver, so it fits
     * any plain composable slot.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.widgetConfigureUi_label_channel),
            color = UbiAppStyle.styleSheet.melroRioTextColor,
        )
    }

    /**
     * White add-widget label; the RowScope receiver means it only fits row-scoped slots such as
     * Material Button content.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.widgetConfigureUi_btn_addWidget),
            color = Color.White,
        )
    }
}
