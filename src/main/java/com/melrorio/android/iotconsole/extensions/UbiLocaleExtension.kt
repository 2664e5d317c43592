/*
 * Maps a Locale to the language and region codes the app's backend strings use.
 */
package com.melrorio.android.iotconsole.extensions

import java.util.Locale

//zh-CN, en-GB
fun Locale.getUbiLangCodeCnEn(): String {
    return if (language.contains("zh")) "zh-CN" else "en-GB"
}

//zh, zh_Hant, en, ....
fun Locale.getUbiLangCode(): String {
    return if (language == "zh") {
        // Only Hong Kong maps to zh_Hant, so zh with country TW yields zh.
        if (country == "HK") "zh_Hant" else "zh"
    } else {
        language
    }
}

fun Locale.getUbiRegion(): String {
    return country
}
