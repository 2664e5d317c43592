/*
 * Resolves SMS prices for phone numbers from the remote price service. GetPricesDict fetches the
 * table for the current server region and builds a map keyed by dialing code without a plus.
 * GetPricesOf loads that map, maps each number to its entry, and throws
 * UnsupportedServiceForPhoneNumber at the first number it cannot price. In the China region the
 * map holds at most the single "86" entry, which every valid number gets; elsewhere the parsed
 * country code picks the entry.
 */
package com.melrorio.android.iotconsole.entities.price

import android.content.Context

import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.phone_number.UbiChinaPhoneNumber
import com.melrorio.android.iotconsole.entities.phone_number.UbiGlobalPhoneNumber
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.utils.getSMSPriceOfChina
import com.melrorio.android.iotconsole.services.remote.utils.getSMSPriceOfInternational

import org.json.JSONArray

suspend fun UbiSMSPrice.Companion.GetPricesOf(
    context: Context,
    phoneNumbers: List<String>
): List<UbiSMSPrice> {
    // Fetched once before the loop, so the whole list shares one table.
    val prices = GetPricesDict(context)
    return if (UbiServer.current(context).isRegionChina()) {
        phoneNumbers.map { phoneNumber ->
            val parsedPhoneNumber = UbiChinaPhoneNumber(phoneNumber)
            // China numbers are not matched by code: the map's only entry is used, and an empty
            // map makes every number fail.
            val price = prices.entries.firstOrNull()?.value
            if (parsedPhoneNumber.isValid && price != null) {
                return@map price
            } else throw UbiError.UnsupportedServiceForPhoneNumber(parsedPhoneNumber.toString())
        }
    } else {
        phoneNumbers.map { phoneNumber ->
            val parsedPhoneNumber = UbiGlobalPhoneNumber(phoneNumber)
            val countryCode = parsedPhoneNumber.countryCode
            // Matches against keys built in GetPricesDict, which have their plus stripped.
            val price = prices.entries.firstOrNull { it.key == countryCode }?.value
            if (parsedPhoneNumber.isValid && countryCode != null && price != null) {
                return@map price
            } else throw UbiError.UnsupportedServiceForPhoneNumber(parsedPhoneNumber.toString())
        }
    }
}

suspend fun UbiSMSPrice.Companion.GetPricesDict(context: Context): Map<String, UbiSMSPrice> {
    return if (UbiServer.current(context).isRegionChina()) {
        val data = UbiRemoteService.singleton.getSMSPriceOfChina(context)
        // A missing sms amount yields an empty map rather than an error.
        data.sms?.let { sms -> mapOf("86" to UbiSMSPrice("86", "China", sms)) } ?: emptyMap()
    } else {
        val data = UbiRemoteService.singleton.getSMSPriceOfInternational(context)
        try {
            // Each entry is [country name, phone number prefix, price]
            val pairs = data.smsPricing?.keys()?.asSequence()?.mapNotNull { countryCode ->
                val details = data.smsPricing!!.get(countryCode) as? JSONArray
                val countryName = details?.get(0) as? String
                val phoneNumberPrefix = details?.get(1) as? String
                // The price may arrive as an integer or a decimal in the JSON.
                val price = (details?.get(2) as? Number)?.toDouble()
                if (details != null && countryName != null && phoneNumberPrefix != null && price != null) {
                    // Keyed by the prefix inside the entry, not by the JSON key; if two entries
                    // share a prefix, toMap keeps the later one.
                    phoneNumberPrefix.removePrefix("+") to UbiSMSPrice(
                        phoneNumberPrefix.removePrefix("+"),
                        countryName,
                        price
                    )
                } else null
            }?.toList() ?: emptyList()
            pairs.toMap()
        } catch (e: Exception) {
            // Any parse failure drops the whole table, and GetPricesOf then rejects every number.
            emptyMap()
        }
    }
}
