package com.melrorio.android.iotconsole.components.ubi_gateways_provider

/**
 * Display mode of [UbiGatewaysProviderPanel]
 */
enum class UbiGatewaysProviderPanelMode {
    /**
     * Single selection mode
     */
    Single,

    /**
     * Multiple selection mode
     */
    Multiple
}
