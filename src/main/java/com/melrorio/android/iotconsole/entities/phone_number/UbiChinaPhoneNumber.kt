package com.melrorio.android.iotconsole.entities.phone_number

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

/**
 * A mainland China number, typed without "+86" (e.g. "13800138000"). Validation is libphonenumber's
 * for region CN.
 */
class UbiChinaPhoneNumber(val phoneNumber: String) {
    val isValid: Boolean
        get() = try {
            val util = PhoneNumberUtil.getInstance()
            util.isValidNumberForRegion(util.parse(phoneNumber, "CN"), "CN")
        } catch (e: NumberParseException) {
            false
        }

    override fun toString(): String = phoneNumber
}
