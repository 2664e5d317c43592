/*
 * Prices voice calls for a list of phone numbers, choosing the source by the current server
 * region. In the China region one fetched rate is given to every valid number under code "86".
 * Elsewhere each number is quoted by its own remote request, and the response supplies the label.
 * Any number that cannot be priced throws UnsupportedServiceForPhoneNumber and aborts the whole
 * list.
 */
package com.melrorio.android.iotconsole.entities.price

import android.content.Context

import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.phone_number.UbiChinaPhoneNumber
import com.melrorio.android.iotconsole.entities.phone_number.UbiGlobalPhoneNumber
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.utils.getVoiceCallPriceOfChina
import com.melrorio.android.iotconsole.services.remote.utils.getVoiceCallPriceOfInternational

suspend fun UbiVoiceCallPrice.Companion.getPricesOf(
    context: Context,
    phoneNumbers: List<String>
): List<UbiVoiceCallPrice> {
    return if (UbiServer.current(context).isRegionChina()) {
        // Fetched once before the loop, and the same rate applies to every number.
        val data = UbiRemoteService.singleton.getVoiceCallPriceOfChina(context)
        phoneNumbers.map { phoneNumber ->
            val parsedPhoneNumber = UbiChinaPhoneNumber(phoneNumber)
            val price = data.voice
            if (parsedPhoneNumber.isValid && price != null) {
                return@map UbiVoiceCallPrice("86", "China", price)
            } else throw UbiError.UnsupportedServiceForPhoneNumber(parsedPhoneNumber.toString())
        }
    } else {
        phoneNumbers.map { phoneNumber ->
            val parsedPhoneNumber = UbiGlobalPhoneNumber(phoneNumber)
            // One request per number, sent with the raw input string before the parsed number's
            // validity is checked.
            val data = UbiRemoteService.singleton.getVoiceCallPriceOfInternational(context, phoneNumber)
            val countryCode = parsedPhoneNumber.countryCode
            val countryName = data.country
            val price = data.price
            if (parsedPhoneNumber.isValid && countryCode != null && countryName != null && price != null) {
                // The country code comes from local parsing, while the label comes from the server
                // response.
                return@map UbiVoiceCallPrice(countryCode, countryName, price)
            } else throw UbiError.UnsupportedServiceForPhoneNumber(parsedPhoneNumber.toString())
        }.toList()
    }
}
