/*
 * Describes a device by its QR code and derives its slots from a product profile. The profile is
 * looked up by the QR code's product id in the shared auth service's product table. If the table
 * or the profile is missing, UbiProductProfile.Empty is used. Each Slot records whether its key
 * also appears in the profile's alterable list.
 */
package com.melrorio.android.iotconsole.entities.device

import android.content.Context

import com.melrorio.android.iotconsole.entities.product.UbiQRCode
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile
import com.melrorio.android.iotconsole.services.auth.UbiAuthService

data class UbiDevice(
    val qrcode: UbiQRCode
) {
    data class Slot(
        val slotKey: String,
        val alterable: Boolean
    ) {
        /**
         * Strips a leading "field", so "field3" gives "3"; a key without that prefix is returned
         * as is.
         */
        val slotKeyNoPrefix: String
            get() = slotKey.removePrefix("field")
    }

    fun slots(context: Context): List<Slot> {
        val slots = slotsAvailable(context)
        // The alterable list is looked up again for every slot, so each call reads the product
        // profile anew.
        return slots.map { slotKey -> Slot(slotKey = slotKey, alterable = slotsAlterable(context).contains(slotKey)) }
    }

    /**
     * Matching is exact on the full slot key, including any "field" prefix.
     */
    fun hasSlotForField(context: Context, fieldKey: String): Boolean {
        return slots(context).any { slot -> slot.slotKey == fieldKey }
    }

    private fun slotsAvailable(context: Context): List<String> =
        this.productProfile(context).slotsAvailable

    private fun slotsAlterable(context: Context): List<String> =
        this.productProfile(context).slotsAlterable

    private fun productProfile(context: Context): UbiProductProfile {
        val productProfiles = UbiAuthService.shared().productTable?.productProfiles
        return productProfiles?.get(qrcode.productId(context)) ?: UbiProductProfile.Empty
    }
}
