package com.melrorio.android.iotconsole.components.ubi_chart_view_config_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * Shared composable lambdas used by the chart view config provider panel.
 */
internal object ComposableSingletonsUbiChartViewConfigProviderPanel {
    // "Move to top" icon
    internal val lambda_1: @Composable () -> Unit = {
        androidx.compose.material.Icon(
            painter = painterResource(id = R.drawable.arrow_up_to_line),
            tint = UbiAppStyle.styleSheet.melroRioTextColor.copy(
                alpha = 0.5f
            ),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }
    // "Move to bottom" icon
    internal val lambda_2: @Composable () -> Unit = {
        androidx.compose.material.Icon(
            painter = painterResource(id = R.drawable.arrow_down_to_line),
            tint = UbiAppStyle.styleSheet.melroRioTextColor.copy(
                alpha = 0.5f
            ),
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
    }
    // Submit button label
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        androidx.compose.material.Text(
            text = stringResource(id = R.string.Submit)
        )
    }
}
