/*
 * Holds fixed composable lambdas for button contents, created once when the object loads, so every
 * caller and recomposition gets the same lambda instance. lambda4 builds on lambda3.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

object ComposableSingletons {
    val lambda1: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.Submit))
    }
    /**
     * lambda2 and lambda3 set the app text color, while lambda1 keeps the default Text color.
     */
    val lambda2: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.OK), color = UbiAppStyle.styleSheet.melroRioTextColor)
    }
    val lambda3: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.Cancel), color = UbiAppStyle.styleSheet.melroRioTextColor)
    }
    /**
     * A tap sets showTimePicker.value to false, and the button uses lambda3 as its label.
     */
    val lambda4: @Composable () -> Unit = {
        TextButton(onClick = { showTimePicker.value = false }, content = lambda3)
    }
}
