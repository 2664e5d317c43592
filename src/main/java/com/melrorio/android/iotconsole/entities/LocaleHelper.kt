/*
 * Saves the chosen language, and the country when one is given, to local storage; without a
 * country the stored country is cleared so an earlier one does not linger.
 */
package com.melrorio.android.iotconsole.entities

import com.melrorio.android.iotconsole.services.UbiLocalStorageService

object LocaleHelper {
    fun setLocale(language: String, country: String? = null) {
        // Any exception while storing is caught and ignored, so callers get no result.
        try {
            UbiLocalStorageService.singleton.set(language, UbiLocalStorageService.LocalStorageKey.LANGUAGE)
            country?.let {
                UbiLocalStorageService.singleton.set(it, UbiLocalStorageService.LocalStorageKey.LANGUAGE_COUNTRY)
            } ?: UbiLocalStorageService.singleton.clear(UbiLocalStorageService.LocalStorageKey.LANGUAGE_COUNTRY)
        } catch (e: Exception) {
        }
    }
}
