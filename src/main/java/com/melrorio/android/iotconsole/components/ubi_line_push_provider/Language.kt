/*
 * Maps the two supported language codes to their label string resources. fromValue turns a raw
 * code back into an entry and returns null for any other string, including "JA".
 */
package com.melrorio.android.iotconsole.components.ubi_line_push_provider

import com.melrorio.android.iotconsole.R

enum class Language(
    var rawValue: String,
    var key: String,
    var label: Int) {
    JA("ja", "ja", R.string.UbiLinePushProviderPannel_Language_JA),
    EN("en", "en", R.string.UbiLinePushProviderPannel_Language_EN),
    ;

    public companion object {
        fun fromValue(rawValue: String): Language? {
            return when(rawValue) {
                "ja" -> JA
                "en" -> EN
                else -> null
            }
        }
    }
}
