package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

/**
 * Each property is built once when the object initialises, and that one instance is shared by
 * every reader, not rebuilt per use.
 */
object `ComposableSingletons$UbiSetupDeviceFlowFillWiFiInfoKt` {
    // The other lambdas draw the content of their matching lambda classes in this package
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        `ComposableSingletons$UbiSetupDeviceFlowFillWiFiInfoKt$1`.INSTANCE.invoke(this, currentComposer, 0)
    }

    /**
     * The indices are not in step. lambda_2 to lambda_7 call $3 to $8, lambda_9 calls $10 and
     * lambda_10 calls $2, so check the target class, not the property number.
     */
    internal val lambda_2: @Composable () -> Unit = {
        `ComposableSingletons$UbiSetupDeviceFlowFillWiFiInfoKt$3`.INSTANCE.invoke(currentComposer, 0)
    }

    internal val lambda_3: @Composable () -> Unit = {
        `ComposableSingletons$UbiSetupDeviceFlowFillWiFiInfoKt$4`.INSTANCE.invoke(currentComposer, 0)
    }

    internal val lambda_4: @Composable () -> Unit = {
        `ComposableSingletons$UbiSetupDeviceFlowFillWiFiInfoKt$5`.INSTANCE.invoke(currentComposer, 0)
    }

    internal val lambda_5: @Composable () -> Unit = {
        `ComposableSingletons$UbiSetupDeviceFlowFillWiFiInfoKt$6`.INSTANCE.invoke(currentComposer, 0)
    }

    internal val lambda_6: @Composable () -> Unit = {
        `ComposableSingletons$UbiSetupDeviceFlowFillWiFiInfoKt$7`.INSTANCE.invoke(currentComposer, 0)
    }

    internal val lambda_7: @Composable () -> Unit = {
        `ComposableSingletons$UbiSetupDeviceFlowFillWiFiInfoKt$8`.INSTANCE.invoke(currentComposer, 0)
    }

    /**
     * Drawn inline instead of delegated. The null contentDescription marks this 18dp icon as
     * decorative, so accessibility services announce nothing for it.
     */
    internal val lambda_8: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.document_badge_gearshape),
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    internal val lambda_9: @Composable () -> Unit = {
        `ComposableSingletons$UbiSetupDeviceFlowFillWiFiInfoKt$10`.INSTANCE.invoke(currentComposer, 0)
    }

    internal val lambda_10: @Composable () -> Unit = {
        `ComposableSingletons$UbiSetupDeviceFlowFillWiFiInfoKt$2`.INSTANCE.invoke(currentComposer, 0)
    }
}
