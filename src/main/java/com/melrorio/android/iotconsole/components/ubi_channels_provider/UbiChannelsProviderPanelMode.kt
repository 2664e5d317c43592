/*
 * Tells the channels panel whether to accept one channel or several.
 */
package com.melrorio.android.iotconsole.components.ubi_channels_provider

enum class UbiChannelsProviderPanelMode {
    Single,
    Multiple,
}
