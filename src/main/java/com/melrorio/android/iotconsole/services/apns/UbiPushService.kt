/*
 * Holds the push key as observable state and checks whether the app may show notifications.
 * registerDeviceTokenAsPushKey runs the device token through convertDeviceTokenToPushKey and
 * publishes the result in pushKey, so collectors see each new key. requestPermission gets the
 * application context from UbiInjectService and only reads the current notification setting.
 */
package com.melrorio.android.iotconsole.services.apns

import android.content.Context

import androidx.core.app.NotificationManagerCompat

import com.melrorio.android.iotconsole.services.UbiInjectService
import com.melrorio.android.iotconsole.services.error.UbiError

import kotlinx.coroutines.flow.MutableStateFlow

class UbiPushService {

    companion object {
        val singleton = UbiPushService()
    }

    /**
     * Starts as null until a token is registered; collectors should treat null as no key yet.
     */
    var pushKey: MutableStateFlow<String?> = MutableStateFlow(null)

    @Throws(UbiError.RequestPermissionFailed::class)
    fun requestPermission() {
        val context = UbiInjectService.dict[Pair("applicationContext", Context::class)] as Context
        val notificationManager = NotificationManagerCompat.from(context)
        try {
            val isGranted = notificationManager.areNotificationsEnabled()
            if (isGranted.not()) {
                throw UbiError.RequestPermissionFailed
            }
        } catch (ex: Exception) {
            // This also catches the RequestPermissionFailed thrown just above, so callers see that
            // one error whether notifications are off or the check itself failed.
            throw UbiError.RequestPermissionFailed
        }
    }

    fun registerDeviceTokenAsPushKey(deviceToken: String) {
        pushKey.value = convertDeviceTokenToPushKey(deviceToken = deviceToken)
    }

    private fun convertDeviceTokenToPushKey(deviceToken: String): String {
        return deviceToken
    }
}
