/*
 * Maps each light or dark scheme case to a lowercase string key.
 */
package com.melrorio.android.iotconsole.services.color_scheme

enum class ColorScheme {
    Light, Dark;

    val asUbiKey: String
        get() = when (this) {
            Light -> "light"
            Dark -> "dark"
        }
}
