/*
 * Wraps a scanned string of up to three space-separated fields (serial number, product id, ICCID)
 * and derives values from it. The product id falls back on a built-in product chosen by server
 * region when only a serial is present. The ICCID drives a SIM status check that runs on the IO
 * dispatcher. The serial yields the access-point and BLE names. Most derived values take a Context
 * because the server region and the signed-in account feed into the result.
 */
package com.melrorio.android.iotconsole.entities.product

import android.content.Context
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.account.isDeveloper
import com.melrorio.android.iotconsole.entities.sim_card.Get
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCardProfile
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCardStatus
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class UbiQRCode(
    val raw: String
) {
    /**
     * An ICCID is dropped when productId is null, so ("sn", null, "x") gives just "sn".
     */
    constructor(
        serialNumber: String,
        productId: String? = null,
        iccid: String? = null
    ) : this((
            if (productId != null && iccid != null)
                "$serialNumber $productId $iccid"
            else productId?.let { "$serialNumber $productId" } ?: serialNumber
            ))

    companion object {
        val empty = UbiQRCode("")
        // Uses the second field lowercased, so "SN1 ABC" gives "abc". A lone serial maps to WS1_CN
        // in the China region and to WS1 elsewhere.
        fun brewProductId(context: Context, raw: String): UbiProductId {
            return if (raw.split(" ").let { it.size > 1 }) {
                raw.split(" ")[1].lowercase().let { UbiProductId(it) }
            } else if (raw.split(" ").let { it.size == 1 } && UbiServer.current(context).isRegionChina()) {
                UbiProductId(AppBuiltInProduct.WS1_CN.key)
            } else if (raw.split(" ").let { it.size == 1 } && !UbiServer.current(context).isRegionChina()) {
                UbiProductId(AppBuiltInProduct.WS1.key)
            } else {
                UbiProductId("")
            }
        }
    }

    fun productId(context: Context): UbiProductId {
        return brewProductId(context, raw)
    }

    val description: String
        get() = raw

    val serialNumber: String
        get() = raw.split(" ").firstOrNull() ?: ""

    /**
     * Is empty when fewer than three fields exist, and an empty ICCID makes checkSIMCard return
     * without fetching anything.
     */
    val iccid: String
        get() = if (raw.split(" ").let { it.size > 2 }) raw.split(" ")[2] else ""

    /**
     * Skips the China and custom regions and fetches the profile on the IO dispatcher. It throws
     * RequireSIMCardActivated when the status is New or Deactivated, so callers must handle
     * UbiError.
     */
    suspend fun checkSIMCard(context: Context) {
        if (UbiServer.current(context).isRegionChina() || UbiServer.current(context).isRegionCustom()) return
        if (iccid.isEmpty()) return
        withContext(Dispatchers.IO){
            UbiSIMCardProfile.Get(context, iccid)
        }.let {
            val status = it.computedStatus
            if (status is UbiSIMCardStatus.New || status == UbiSIMCardStatus.Deactivated) {
                throw UbiError.RequireSIMCardActivated
            }
        }
    }

    private val patternLatest = Regex("^[a-zA-Z0-9\\-]+ [a-zA-Z0-9\\-]+ [a-zA-Z0-9\\-]+\$") // sn productId iccid
    private val patternV2 = Regex("^[a-zA-Z0-9\\-]+ [a-zA-Z0-9\\-]+\$") // sn productId
    private val patternV1 = Regex("^[a-zA-Z0-9\\-]+\$") // sn.

    /**
     * The anchored patterns make the whole string match one shape: letters, digits and hyphens
     * separated by single spaces.
     */
    fun isValid(): Boolean {
        return patternV1.containsMatchIn(raw) || patternV2.containsMatchIn(raw) || patternLatest.containsMatchIn(raw)
    }

    val apSSID: String
        get() {
            // Takes the first five characters, so "ab12cd34" gives "Melrorio-AB12C".
            val snTail = serialNumber.substring(0, min(serialNumber.length, 5)).uppercase(Locale.ROOT)
            return "Melrorio-${snTail}"
        }

    fun bleName(context: Context): String {
        // Keeps at most five characters. For "ab12cd34" an HW1/WS3 product gives "2cd34" and any
        // other gives "ab12c".
        val bleShort = min(serialNumber.length, 5)
        return if (isExtendedGoodixDevice(context)) serialNumber.takeLast(bleShort) else serialNumber.substring(0, bleShort)
    }

    private fun isExtendedGoodixDevice(context: Context): Boolean {
        // Without a signed-in account this returns false whatever the product id is.
        UbiAuthService.shared().currentAccount.value ?: return false
        // HW1/WS3 family has the same ble name.
        return productId(context).raw.lowercase().startsWith("melrorio-hw1") || productId(context).raw.lowercase().startsWith("melrorio-ws3")
    }

    fun isTestDevice(context: Context): Boolean {
        // This is true only for a developer account with "cctv" in the lowercased serial and a
        // product in the WS1 family.
        return UbiAuthService.shared().currentAccount.value?.isDeveloper.let { isDeveloper ->
            isDeveloper == true && serialNumber.lowercase().contains("cctv") && productId(context).isBelongsTo(UbiFamily.WS1)
        }
    }
}
