/*
 * Opens the system Wi-Fi settings screen by starting an activity for Settings.ACTION_WIFI_SETTINGS
 * from the given context.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context
import android.content.Intent
import android.provider.Settings

internal fun openWifiSettings(context: Context) {
    val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
    context.startActivity(intent)
}
