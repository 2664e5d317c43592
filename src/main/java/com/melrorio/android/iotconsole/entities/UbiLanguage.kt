/*
 * Describes a selectable language by key, label, language code and optional country, with three
 * predefined choices.
 */
package com.melrorio.android.iotconsole.entities

data class UbiLanguage(val key: String, val label: String, val language: String, val country: String?) {
    companion object {
        /**
         * Each getter builds a new instance on every access; data-class equality still compares
         * them equal.
         */
        val CN: UbiLanguage
            get() = UbiLanguage("zh-CN", "简体中文",  "zh", "CN")

        val HK: UbiLanguage
            get() = UbiLanguage("zh-HK", "繁體中文",  "zh", "HK")

        val EN: UbiLanguage
            get() = UbiLanguage("en", "English", "en", null)
    }
}
