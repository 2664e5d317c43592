package com.melrorio.android.iotconsole.components.ubi_open_settings_provider

import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import java.util.Locale

object UbiLocale {
    const val LANG_EN = "en"
}

/**
 * The app's language as MainActivity applies it: the stored choice, else the device's language.
 */
class UbiAppLocale {
    val currentLanguage: String
        get() = UbiLocalStorageService.singleton.getString(UbiLocalStorageService.LocalStorageKey.LANGUAGE)
            ?: Locale.getDefault().language
}

val ubiAppLocale = UbiAppLocale()
