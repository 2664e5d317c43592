/*
 * Holds four reusable composable text labels. All are 16 sp and take a RowScope receiver, so each
 * fits a row content slot such as a Button's; they differ in string resource and colour.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

object ComposableSingletonsUbiSetupDeviceFlowDeployResult {
    /**
     * White text, like lambda_2; only lambda_3 and lambda_4 take their colour from the style
     * sheet.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.DeployResult_GotoChannel),
            fontSize = 16.sp,
            color = Color.White
        )
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.DeployResult_Restart),
            fontSize = 16.sp,
            color = Color.White
        )
    }

    /**
     * The colour is read from UbiAppStyle.styleSheet each time the lambda composes, not captured
     * once, so it tracks that style sheet's current value.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.DeployResult_GotoFillInfo),
            fontSize = 16.sp,
            color = UbiAppStyle.styleSheet.melroRioTextColor
        )
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.DeployResult_Close),
            fontSize = 16.sp,
            color = UbiAppStyle.styleSheet.melroRioTextColor
        )
    }
}
