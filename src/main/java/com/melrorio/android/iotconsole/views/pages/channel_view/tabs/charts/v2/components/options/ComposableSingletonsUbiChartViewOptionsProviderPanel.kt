/*
 * Holds reusable composable lambdas for the chart options panel: localized OK, Cancel and Submit
 * button labels, plus a Cancel TextButton whose click sets showTimePicker to false.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

// Shared button contents of the chart options panel
object ComposableSingletonsUbiChartViewOptionsProviderPanel {

    /**
     * Row-scoped label content, so it can be passed as the content slot of a TextButton or Button;
     * the text comes from string resources, so it follows the device locale.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.OK),
            color = UbiAppStyle.styleSheet.melroRioTextColor,
        )
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.Cancel),
            color = UbiAppStyle.styleSheet.melroRioTextColor,
        )
    }

    // Cancel button that closes the time picker
    internal val lambda_4: @Composable () -> Unit = {
        TextButton(
            onClick = { showTimePicker.value = false },
            content = lambda_3,
        )
    }

    /**
     * Unlike the OK and Cancel labels, this one sets no color and takes the default text color
     * from its surrounding theme.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.Submit))
    }
}
