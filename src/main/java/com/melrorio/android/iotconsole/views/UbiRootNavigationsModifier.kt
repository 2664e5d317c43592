/*
 * Two suspend functions turn a SIM card or payment action into a service string, using the
 * UbiSIMCard or UbiPayment builders. The string is URL-encoded as UTF-8 and placed in a
 * UbiNavRoute.viewH5Page route, which is handed to the caller's onNavigate callback. If a builder
 * throws or returns nothing, the function quietly does not navigate. Other failures go to the
 * app's dialog dispatcher as an error.
 */
package com.melrorio.android.iotconsole.views

import android.content.Context

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.payment.UbiPayment
import com.melrorio.android.iotconsole.entities.payment.makeH5ServiceAccountPackages
import com.melrorio.android.iotconsole.entities.payment.makeH5ServiceAutomatedReport
import com.melrorio.android.iotconsole.entities.payment.makeH5ServiceDataForward
import com.melrorio.android.iotconsole.entities.payment.makeH5ServicePayment
import com.melrorio.android.iotconsole.entities.payment.makeH5ServiceRecharge
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard
import com.melrorio.android.iotconsole.entities.sim_card.makeH5ServiceActivate
import com.melrorio.android.iotconsole.entities.sim_card.makeH5Service_ChangePlan
import com.melrorio.android.iotconsole.entities.sim_card.makeH5Service_Reactivate
import com.melrorio.android.iotconsole.entities.sim_card.makeH5Service_Renew
import com.melrorio.android.iotconsole.entities.sim_card.makeH5ServiceView
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * simCard may be a UbiSIMCard or a raw ICCID string; any other type gives an empty ICCID and an
 * early return.
 */
suspend fun handleSIMRequest(
    context: Context, simCard: Any, onNavigate: (String) -> Unit, module: SIMRequestModule = SIMRequestModule.View
) {
    try {
        val iccid = when (simCard) {
            is UbiSIMCard -> simCard.data.iccid
            is String -> simCard
            else -> ""
        }
        // Both null and empty ICCIDs return here, so only a non-empty ICCID reaches the builders.
        if ((iccid?.isEmpty() != false))
            return
        // Builder exceptions become an empty string, which ends in the early return below rather
        // than the error dialog.
        val h5Service = try {
            // View has no branch of its own and is served by the else branch.
            when (module) {
                SIMRequestModule.ChangePlan -> UbiSIMCard.makeH5Service_ChangePlan(context, iccid)
                SIMRequestModule.Renew -> UbiSIMCard.makeH5Service_Renew(context, iccid)
                SIMRequestModule.Reactivate -> UbiSIMCard.makeH5Service_Reactivate(context, iccid)
                SIMRequestModule.Activate -> UbiSIMCard.makeH5ServiceActivate(context, iccid)
                else -> UbiSIMCard.makeH5ServiceView(context, iccid)
            }
        } catch (e: Exception) {
            ""
        }
        if (h5Service.isNullOrEmpty()) return
        // The id is the R.string.MelroRio text, and the service string goes in as type after UTF-8
        // URL encoding.
        onNavigate(UbiNavRoute.viewH5Page.urlVirtualField(
            id = context.getString(R.string.MelroRio), type = URLEncoder.encode(
                h5Service, StandardCharsets.UTF_8.toString())
        ))
    } catch (e: Exception) {
        // Only failures outside the builder call get here, such as getString, encoding or
        // onNavigate throwing.
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}

/**
 * Recharge is the default, and no card identifier is needed.
 */
suspend fun handlePayRequest(
    context: Context,
    onNavigate: (String) -> Unit,
    module: PayRequestModule = PayRequestModule.Recharge,
) {
    val h5Service = try {
        // Every PayRequestModule value has a branch, so no else is required.
        when (module) {
            PayRequestModule.Recharge -> UbiPayment.makeH5ServiceRecharge(context = context)
            PayRequestModule.Payment -> UbiPayment.makeH5ServicePayment(context = context)
            PayRequestModule.AccountPackages -> UbiPayment.makeH5ServiceAccountPackages(context)
            PayRequestModule.DataForward -> UbiPayment.makeH5ServiceDataForward(context)
            PayRequestModule.AutomatedReport -> UbiPayment.makeH5ServiceAutomatedReport(context)
        }
    } catch (e: Exception) {
        ""
    }
    // Only route building and navigation sit in this try; builder errors were already turned into
    // an empty string above.
    try {
        if (h5Service.isNullOrEmpty()) return
        onNavigate(UbiNavRoute.viewH5Page.urlVirtualField(
            id = context.getString(R.string.MelroRio), type = URLEncoder.encode(
                h5Service, StandardCharsets.UTF_8.toString())
        ))
    } catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
    }
}
