/*
 * Wraps a parsed SIM card record with its optional channel and auto-renew flag, and derives
 * display text, colours and permission checks from it. Formatting methods take a Context to read
 * string and colour resources, and fall back to "N/A" or a pending label when fields are missing.
 * The status and ownership getters feed the can* checks, which also branch on whether the current
 * server region is China.
 */
package com.melrorio.android.iotconsole.entities.sim_card

import android.content.Context
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.extensions.daysTo
import com.melrorio.android.iotconsole.extensions.format
import com.melrorio.android.iotconsole.extensions.isExpired
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import java.util.Date

data class UbiSIMCard(
    val data: Data,
    val channel: UbiChannel?,
    val autoRenewEnabled: Boolean
) {

    companion object {}

    val computedLabel: String
        get() {
            return data.iccid ?: "N/A"
        }

    val computedChannelName: String
        get() {
            return data.channelName ?: "N/A"
        }

    fun formattedDataUsage(context: Context): String {
        val dataUsage = data.dataUsage
        val totalDataVolume = data.totalDataVolume
        // If either value is missing, the pending string is shown rather than a partial fraction.
        return if (dataUsage != null && totalDataVolume != null)
            "${dataUsage.format(0 to 1)} / ${totalDataVolume.format(".0")} MB"
        else
            context.getString(R.string.Pending)
    }

    // Days left until expiration, or null when there is no date or it has already expired
    private val daysToExpire: Int?
        get() {
            return data.expireDate?.let { expireDate ->
                val days = expireDate.daysTo(Date())
                // A negative day count and a date that isExpired reports as past both give null,
                // so the colour helper falls back to the theme's secondary colour.
                if (days >= 0L && !expireDate.isExpired()) days.toInt() else null
            }
        }

    @Composable
    fun daysToExpireProminentColor(): Color {
        val context = LocalContext.current
        return if (daysToExpire != null) {
            // The custom getter is re-evaluated on each read and cannot smart-cast, hence the !!.
            // For example, 2 days left gives the accent colour and 10 days gives green.
            if (daysToExpire!! <= 3)
                Color(ContextCompat.getColor(context, R.color.melroRioAccentColor))
            else
                Color(ContextCompat.getColor(context, R.color.melroRioGreenColor))
        } else {
            MaterialTheme.colors.secondary
        }
    }

    fun formattedExpiredInDays(context: Context): String {
        return data.expireDate?.let {
            // The isExpired check comes before the day count, so an expired date never reaches the
            // today or in-days branches.
            val days = it.daysTo(Date(), true)
            if (it.isExpired()) context.getString(R.string.Expired)
            else if (days.toInt() == 0) context.getString(R.string.Date_Expiration_Today)
            else context.getString(R.string.Date_Expiration_in_days, days.toString())
        } ?: "N/A"
    }

    val computedStatus: UbiSIMCardStatus
        get() {
            // A null status is passed to fromRaw as the literal "<null>", so the mapping for
            // unrecognised values decides the result.
            return data.status?.let { UbiSIMCardStatus.fromRaw(it) } ?: UbiSIMCardStatus.fromRaw("<null>")
        }

    val isActivated: Boolean
        get() = computedStatus == UbiSIMCardStatus.Activated

    val isOwner: Boolean
        get() = data.userId == (UbiAuthService.shared().currentAccount.value as UbiAccount?)?.userId

    fun formattedCardholder(context: Context): String {
        return if (isOwner)
            context.getString(R.string.UbiSIMCard_Cardholder_Self)
        else
            context.getString(R.string.UbiSIMCard_Cardholder_Others)
    }

    fun canRenew(context: Context): Boolean {
        // In the China region a deactivated card can also renew, while reactivation and plan
        // changes are refused there outright.
        return if (UbiServer.Companion.current(context).isRegionChina())
            computedStatus == UbiSIMCardStatus.Activated || computedStatus == UbiSIMCardStatus.Deactivated
        else
            computedStatus == UbiSIMCardStatus.Activated
    }

    fun canReactivate(context: Context): Boolean {
        return if (UbiServer.Companion.current(context).isRegionChina())
            false
        else
            computedStatus == UbiSIMCardStatus.Deactivated
    }

    fun canChangeSIMCardPlan(context: Context): Boolean {
        return if (UbiServer.Companion.current(context).isRegionChina())
            false
        else
            computedStatus == UbiSIMCardStatus.Activated && isOwner
    }

    val canTransfer: Boolean
        get() = isOwner

}
