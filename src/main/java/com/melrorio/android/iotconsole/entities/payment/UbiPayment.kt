/*
 * Builds the URLs of the H5 payment pages. Each public maker passes one fixed module name to a
 * private builder, which reads the entry of the first Payment extended module from UbiAuthService,
 * appends the default query items and adds the module as a fragment route. All five fail alike,
 * with UbiError.UnexpectedWithMessage, when no entry is found.
 */
package com.melrorio.android.iotconsole.entities.payment

import android.content.Context
import android.net.Uri

import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModule
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModulePathKey
import com.melrorio.android.iotconsole.entities.extended_module.defaultQueryItems
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError

/**
 * The H5 payment pages (top-up, payment, account packages, data forward, automated report). They
 * are routes of the first module under UbiExtendedModulePathKey.Payment, built the way the SIM card
 * pages are (UbiSIMCard_AppOnly.kt).
 */
object UbiPayment

@Throws(UbiError.UnexpectedWithMessage::class)
fun UbiPayment.makeH5ServiceRecharge(context: Context): String {
    return brewURLForH5PaymentService(context, module = "recharge")
}

@Throws(UbiError.UnexpectedWithMessage::class)
fun UbiPayment.makeH5ServicePayment(context: Context): String {
    return brewURLForH5PaymentService(context, module = "payment")
}

@Throws(UbiError.UnexpectedWithMessage::class)
fun UbiPayment.makeH5ServiceAccountPackages(context: Context): String {
    return brewURLForH5PaymentService(context, module = "account-packages")
}

@Throws(UbiError.UnexpectedWithMessage::class)
fun UbiPayment.makeH5ServiceDataForward(context: Context): String {
    return brewURLForH5PaymentService(context, module = "data-forward")
}

@Throws(UbiError.UnexpectedWithMessage::class)
fun UbiPayment.makeH5ServiceAutomatedReport(context: Context): String {
    return brewURLForH5PaymentService(context, module = "automated-report")
}

@Throws(UbiError.UnexpectedWithMessage::class)
private fun UbiPayment.brewURLForH5PaymentService(context: Context, module: String): String {
    // Every lookup failure ends here: an exception while reading the modules, a missing Payment
    // key, an empty list (get(0) throws and the exception is caught) or a null entry.
    val entry = try {
        @Suppress("SwallowedException", "TooGenericExceptionCaught")
        UbiAuthService.shared().extendedModules[UbiExtendedModulePathKey.Payment.rawValue]?.get(0)?.entry
    } catch (_: Exception) {
        null
    } ?: throw UbiError.UnexpectedWithMessage("Payment H5 entry not found.")

    // appendQueryParameter encodes each value and adds it after any query the entry already has,
    // so an entry ending in ?a=1 becomes ?a=1&k=v.
    val url = Uri.parse(entry)
        .buildUpon()
        .apply {
            // Items are added in the order defaultQueryItems returns them.
            for (it in UbiExtendedModule.defaultQueryItems(context)) {
                appendQueryParameter(it.first, it.second)
            }
        }
        .build()
        .toString()

    // For entry E and one default item (k, v), module "recharge" gives E?k=v#/recharge.
    return "$url#/$module"
}
