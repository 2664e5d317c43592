/*
 * Reports whether location can be used by checking, through the system LocationManager, whether
 * the GPS or network provider is on. The application Context comes from UbiInjectService.dict, and
 * requestAuthorization exposes the check through a lazily created shared instance.
 */
package com.melrorio.android.iotconsole.services.location

import android.content.Context
import android.location.LocationManager

import com.melrorio.android.iotconsole.services.UbiInjectService

class UbiLocationService {
    companion object {
        private var instance: UbiLocationService? = null
        fun getInstance(): UbiLocationService {
            if (instance == null) {
                instance = UbiLocationService()
            }
            return instance!!
        }
    }

    fun requestAuthorization(): Boolean {
        return isLocationEnabled()
    }

    private fun isLocationEnabled(): Boolean {
        val context =
            UbiInjectService.dict[Pair("applicationContext", Context::class)] as Context
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled: Boolean =
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // True if either provider is on, so GPS off with network on still counts as enabled.
        return gpsEnabled || networkEnabled
    }
}
