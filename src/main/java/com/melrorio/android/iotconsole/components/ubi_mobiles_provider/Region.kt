/*
 * Two region choices, which the modifier passes on to the panel.
 */
package com.melrorio.android.iotconsole.components.ubi_mobiles_provider

enum class Region {
    China,
    International
}
