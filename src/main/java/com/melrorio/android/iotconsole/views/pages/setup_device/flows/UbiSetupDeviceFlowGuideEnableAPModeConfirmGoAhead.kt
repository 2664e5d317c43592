/*
 * A suspending wrapper that passes the context to
 * UbiSetupDeviceFlowGuideEnableAPModeConfirm.goAhead.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context

internal suspend fun goAheadWithContext(context: Context) {
    UbiSetupDeviceFlowGuideEnableAPModeConfirm.goAhead(context)
}
