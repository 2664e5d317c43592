/*
 * Enumerates the three settings kinds that the provider state's type holds.
 */
package com.melrorio.android.iotconsole.components.ubi_open_settings_provider

enum class OpenSettingsType {
    Unknown,
    Bluetooth,
    PushNotification
}
