/*
 * Holds ten composable lambdas as fields of one object, so each is built once and the same
 * instance is reused wherever it is passed as content. Nine only forward to a function of this
 * package; lambda_8 draws its content itself. The fields share no state and can be read in any
 * order.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

object ComposableSingletonsUbiSetupDeviceFlowFillWiFiInfo {
    // The other lambdas draw the content of their matching lambda classes in this package
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        ComposableSingletonsUbiSetupDeviceFlowFillWiFiInfo1(this)
    }

    /**
     * From here to lambda_7 each field calls the function numbered one higher than itself, so
     * lambda_2 calls the 3 variant and lambda_7 calls the 8 variant.
     */
    internal val lambda_2: @Composable () -> Unit = {
        ComposableSingletonsUbiSetupDeviceFlowFillWiFiInfo3()
    }

    internal val lambda_3: @Composable () -> Unit = {
        ComposableSingletonsUbiSetupDeviceFlowFillWiFiInfo4()
    }

    internal val lambda_4: @Composable () -> Unit = {
        ComposableSingletonsUbiSetupDeviceFlowFillWiFiInfo5()
    }

    internal val lambda_5: @Composable () -> Unit = {
        ComposableSingletonsUbiSetupDeviceFlowFillWiFiInfo6()
    }

    internal val lambda_6: @Composable () -> Unit = {
        ComposableSingletonsUbiSetupDeviceFlowFillWiFiInfo7()
    }

    internal val lambda_7: @Composable () -> Unit = {
        ComposableSingletonsUbiSetupDeviceFlowFillWiFiInfo8()
    }

    /**
     * Draws the drawable inline at a fixed 18 by 18 dp. The null content description marks the
     * icon as decorative, so accessibility services skip it.
     */
    internal val lambda_8: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.document_badge_gearshape),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Calls the 10 variant; the 9 variant is not called from this object.
     */
    internal val lambda_9: @Composable () -> Unit = {
        ComposableSingletonsUbiSetupDeviceFlowFillWiFiInfo10()
    }

    /**
     * Calls the 2 variant, which the shifted numbering above leaves out.
     */
    internal val lambda_10: @Composable () -> Unit = {
        ComposableSingletonsUbiSetupDeviceFlowFillWiFiInfo2()
    }
}
