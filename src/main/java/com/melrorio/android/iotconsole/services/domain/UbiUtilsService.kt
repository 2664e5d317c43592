/*
 * Finds the caller's country through two IP lookup endpoints, COM and CN. Each method calls its
 * UbiUtilitiesRemoteApi endpoint, applies the shared 2XX check (which may sign the user out), and
 * returns the body's "country" string.
 */
package com.melrorio.android.iotconsole.services.domain

import android.content.Context

import com.melrorio.android.iotconsole.services.domain.base.UbiDomainServiceBase
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.api.UbiUtilitiesRemoteApi

object UbiUtilsService : UbiDomainServiceBase() {
    suspend fun getIPCountryCOM(context: Context): String {
        val response = UbiUtilitiesRemoteApi.getIPCountryCOM()
        if (!checkResponse2XX(context, response)) {
            throw Exception(response.body.toString())
        }
        // org.json optString returns an empty string for a missing key, so the check below rejects
        // an absent country.
        val country = response.body.optString("country")
        if (country.isEmpty()) throw UbiError.InvalidHttpResponse
        return country
    }

    /**
     * Same steps as getIPCountryCOM, using the CN endpoint.
     */
    suspend fun getIPCountryCN(context: Context): String {
        val response = UbiUtilitiesRemoteApi.getIPCountryCN()
        if (!checkResponse2XX(context, response)) {
            throw Exception(response.body.toString())
        }
        val country = response.body.optString("country")
        if (country.isEmpty()) throw UbiError.InvalidHttpResponse
        return country
    }
}
