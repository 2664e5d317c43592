package com.melrorio.android.iotconsole.entities.base

/**
 * A map position in degrees. The map picker and the web bridge set the coordinates in place.
 */
data class LatLng(var latitude: Double, var longitude: Double) {
    companion object {
        /** A new (0, 0) each time, since callers change it in place. */
        val zero: LatLng get() = LatLng(0.0, 0.0)
    }
}
