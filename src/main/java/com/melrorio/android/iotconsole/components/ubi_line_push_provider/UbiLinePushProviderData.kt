/*
 * Holds a chosen language and template text, and provides a factory that fills in defaults.
 */
package com.melrorio.android.iotconsole.components.ubi_line_push_provider

data class UbiLinePushProviderData(
    var language: Language,
    var template: String
) {
    companion object {
        /**
         * A null language is looked up as "en", an unknown one falls back to Language.EN, and a
         * null template becomes empty.
         */
        fun init(language: String? = null, template: String? = null) =
            if(language == null) UbiLinePushProviderData(
                language = Language.fromValue("en") ?: Language.EN,
                template = template ?: "")
            else UbiLinePushProviderData(
                language = Language.fromValue(language) ?: Language.EN,
                template = template ?: "")
    }
}
