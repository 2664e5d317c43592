package com.melrorio.android.iotconsole.entities.phone_number

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

/**
 * An international number as typed for notifications, "+<country code><number>" (e.g.
 * "+447700900123"). Parsing and validation are libphonenumber's.
 */
class UbiGlobalPhoneNumber(val phoneNumber: String) {
    private val parsed: Phonenumber.PhoneNumber? = try {
        PhoneNumberUtil.getInstance().parse(phoneNumber, null)
    } catch (e: NumberParseException) {
        null
    }

    val isValid: Boolean
        get() = parsed?.let { PhoneNumberUtil.getInstance().isValidNumber(it) } ?: false

    /** Calling code digits without "+", e.g. "44"; null when the number can't be parsed. */
    val countryCode: String?
        get() = parsed?.countryCode?.toString()

    /** Flag emoji of the number's region, e.g. 🇬🇧; null when no single region is known. */
    val flag: String?
        get() {
            val region = parsed?.let { PhoneNumberUtil.getInstance().getRegionCodeForNumber(it) }
            if (region == null || region.length != 2 || !region.all { it in 'A'..'Z' }) return null
            return region.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
        }

    override fun toString(): String = phoneNumber
}
