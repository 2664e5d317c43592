/*
 * Prices WhatsApp messages from one remote table, with no region split. getPricesDict builds a map
 * keyed by country code without its plus, and the map may include an "others" entry. getPricesOf
 * fetches the map once and looks up each number, throwing UnsupportedServiceForPhoneNumber at the
 * first number that fails.
 */
package com.melrorio.android.iotconsole.entities.price

import android.content.Context

import com.melrorio.android.iotconsole.entities.phone_number.UbiGlobalPhoneNumber
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.utils.getWhatsAppPrice

fun UbiWhatsAppPrice.Companion.getPricesOf(
    context: Context,
    phoneNumbers: List<String>
): List<UbiWhatsAppPrice> {
    val prices = getPricesDict(context)
    return phoneNumbers.map { phoneNumber ->
        val parsedPhoneNumber = UbiGlobalPhoneNumber(phoneNumber)
        val countryCode = parsedPhoneNumber.countryCode
        // Fall back to the "others" price when the country has no own entry
        val price = prices.entries.firstOrNull { it.key == countryCode }?.value
            ?: prices.entries.firstOrNull { it.key == "others" }?.value
        // When an "others" entry exists, only invalid numbers fail; without it, unknown codes fail
        // too.
        if (parsedPhoneNumber.isValid && price != null) price
        else throw UbiError.UnsupportedServiceForPhoneNumber(parsedPhoneNumber.toString())
    }
}

fun UbiWhatsAppPrice.Companion.getPricesDict(context: Context): Map<String, UbiWhatsAppPrice> {
    val data = UbiRemoteService.singleton.getWhatsAppPrice(context)
    return try {
        // Values that are not numbers are skipped, and integer or decimal values both become
        // Double.
        val pairs = data.whatsAppPricing?.keys()?.asSequence()?.mapNotNull { countryCode ->
            val price = (data.whatsAppPricing.get(countryCode) as? Number)?.toDouble()
            if (price != null && countryCode != null) {
                val countryCodeWithoutPlus = countryCode.removePrefix("+")
                // For example, "+91" becomes code and label "91", while "others" is labelled
                // "International".
                val countryName = if (countryCodeWithoutPlus == "others") "International" else countryCodeWithoutPlus
                countryCodeWithoutPlus to UbiWhatsAppPrice(countryCodeWithoutPlus, countryName, price)
            } else null
        }?.toList() ?: emptyList()
        pairs.toMap()
    } catch (e: Exception) {
        // A parse failure yields an empty map, and getPricesOf then rejects every number.
        emptyMap()
    }
}
