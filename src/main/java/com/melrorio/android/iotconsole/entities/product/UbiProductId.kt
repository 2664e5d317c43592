/*
 * Wraps a raw product ID string and answers capability and family questions by looking it up in
 * UbiProduct on every property read. For an ID that is not found, the setup and network-mode flags
 * return true. For the same ID, the legacy BLE flag and the family checks return false.
 */
package com.melrorio.android.iotconsole.entities.product

import android.content.Context
import com.melrorio.android.iotconsole.entities.local.UbiActionCommand

//
// MARK: - Model
//

/**
 * MelroRio product ID.
 */
data class UbiProductId(val raw: String) {
    val description: String
        get() = raw

    val product: UbiProduct?
        get() = UbiProduct[raw]

    val isRegisteredProduct: Boolean
        get() = product != null

    /**
     * The setup and network-mode flags below share this pattern: an ID not found in UbiProduct
     * reports the capability as supported, and a known ID defers to its product.
     */
    val isSupportAPSetup: Boolean
        get() = if (!isRegisteredProduct) true else (product?.isSupportAPSetup ?: false)

    val isSupportBluetoothSetup: Boolean
        get() = if (!isRegisteredProduct) true else (product?.isSupportBluetoothSetup ?: false)

    val isSupportDeviceNetworkModeWiFi: Boolean
        get() = if (!isRegisteredProduct) true else (product?.isSupportDeviceNetworkModeWiFi ?: false)

    val isSupportDeviceNetworkModeSIMCard: Boolean
        get() = if (!isRegisteredProduct) true else (product?.isSupportDeviceNetworkModeSIMCard ?: false)

    fun isSupportDeviceNetworkModeSIMCardAutoConfig(context: Context): Boolean {
        return if (!isRegisteredProduct) true else (product?.isSupportDeviceNetworkModeSIMCardAutoConfig(context) ?: false)
    }

    val isSupportDeviceNetworkModeEthernet: Boolean
        get() = if (!isRegisteredProduct) true else (product?.isSupportDeviceNetworkModeEthernet ?: false)

    /**
     * Unlike the flags above, an unknown ID yields false here.
     */
    val isBLELegacyModeOnly: Boolean
        get() = product?.isBLELegacyModeOnly ?: false

    //
    // Helps
    //

    infix fun isBelongsTo(families: List<UbiFamily>): Boolean =
        this.product?.isBelongsTo(families) ?: false

    infix fun isBelongsTo(family: UbiFamily): Boolean =
        this.product?.isBelongsTo(family) ?: false

    /**
     * An unknown ID is never a gateway, because isBelongsTo falls back to false when there is no
     * product.
     */
    fun isGateway(): Boolean = this.isBelongsTo(listOf(UbiFamily.GW1))

    fun isGatewaySubChannel(): Boolean =
        this.isBelongsTo(listOf(UbiFamily.WS1PL, UbiFamily.DC1, UbiFamily.GS1L))

    val supportedCommands: List<UbiActionCommand> get() = UbiActionCommand.allOf(this)
}
