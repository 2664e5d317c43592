package com.melrorio.android.iotconsole.entities.price

/**
 * Empty companion lets the repository extension functions attach to this type.
 */
data class UbiVoiceCallPrice(
    val countryCode: String,
    val label: String,
    val price: Double
) {
    companion object
}
