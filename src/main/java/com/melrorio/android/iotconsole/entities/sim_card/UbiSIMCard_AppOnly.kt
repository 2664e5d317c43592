/*
 * Builds the web page URLs that the app opens for SIM card services. Each builder reads the first
 * entry of the SIMCard extended module from the shared auth service and adds the default query
 * items for the given context. It then appends a fragment route made of a page name and the ICCID.
 * The activate, renew, reactivate and change-plan builders share one private helper, while the
 * view builder repeats the same steps with a fixed route. Every builder throws
 * UbiError.UnexpectedWithMessage when no entry is available.
 */
package com.melrorio.android.iotconsole.entities.sim_card

import android.content.Context
import android.net.Uri

import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModule
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModulePathKey
import com.melrorio.android.iotconsole.entities.extended_module.defaultQueryItems
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError

@Suppress("unused")
@Throws(UbiError.UnexpectedWithMessage::class)
fun UbiSIMCard.Companion.makeH5ServiceActivate(context: Context, iccid: String): String {
    // For example, if the entry is "base" and the default items are k=v, this returns
    // "base?k=v#/simcard-activate/123" for ICCID 123.
    return brewURLForH5SIMService(context, iccid = iccid, module = "simcard-activate")
}

@Suppress("unused")
@Throws(UbiError.UnexpectedWithMessage::class)
fun UbiSIMCard.Companion.makeH5Service_Renew(context: Context, iccid: String): String {
    return brewURLForH5SIMService(context, iccid = iccid, module = "simcard-renew")
}

@Suppress("unused")
@Throws(UbiError.UnexpectedWithMessage::class)
fun UbiSIMCard.Companion.makeH5Service_Reactivate(context: Context, iccid: String): String {
    return brewURLForH5SIMService(context, iccid = iccid, module = "simcard-reactivate")
}

@Suppress("unused")
@Throws(UbiError.UnexpectedWithMessage::class)
fun UbiSIMCard.Companion.makeH5Service_ChangePlan(context: Context, iccid: String): String {
    return brewURLForH5SIMService(context, iccid = iccid, module = "simcard-change-plan")
}

@Throws(UbiError.UnexpectedWithMessage::class)
fun UbiSIMCard.Companion.makeH5ServiceView(context: Context, iccid: String): String {
    // A missing key, a null entry, or any exception thrown during the lookup, such as from get(0),
    // all become null here and then raise the same "entry not found" error.
    val entry = try {
        @Suppress("SwallowedException", "TooGenericExceptionCaught")
        UbiAuthService.shared().extendedModules[UbiExtendedModulePathKey.SIMCard.rawValue]?.get(0)?.entry
    } catch (_: Exception) {
        null
    } ?: throw UbiError.UnexpectedWithMessage("SIMCard H5 entry not found.")

    val url = Uri.parse(entry)
        .buildUpon()
        .apply {
            for (it in UbiExtendedModule.defaultQueryItems(context)) {
                appendQueryParameter(it.first, it.second)
            }
        }
        .build()
        .toString()
    // The route is added after the URL is built, so it comes after the query string as a fragment
    // and is not part of the query; the ICCID is inserted as given.
    return "$url#/simcard-view/$iccid"
}

/**
 * Does the same lookup and query building as makeH5ServiceView, but takes the route name from
 * module, so a new SIM page only needs a one-line wrapper.
 */
@Throws(UbiError.UnexpectedWithMessage::class)
private fun UbiSIMCard.Companion.brewURLForH5SIMService(context: Context, iccid: String, module: String): String {
    val entry = try {
        @Suppress("SwallowedException", "TooGenericExceptionCaught")
        UbiAuthService.shared().extendedModules[UbiExtendedModulePathKey.SIMCard.rawValue]?.get(0)?.entry
    } catch (_: Exception) {
        null
    } ?: throw UbiError.UnexpectedWithMessage("SIMCard H5 entry not found.")

    val url = Uri.parse(entry)
        .buildUpon()
        .apply {
            for (it in UbiExtendedModule.defaultQueryItems(context)) {
                appendQueryParameter(it.first, it.second)
            }
        }
        .build()
        .toString()

    return "$url#/$module/$iccid"
}
