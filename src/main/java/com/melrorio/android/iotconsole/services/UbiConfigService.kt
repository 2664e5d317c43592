/*
 * Picks a backend server by racing two IP-country lookups and keeping whichever answers first.
 * racePingFlow merges both lookup flows, and racePing waits for the first country string emitted.
 * determineServer maps a "China" answer to the China server. Any other answer or any failure gives
 * the United Kingdom server.
 */
package com.melrorio.android.iotconsole.services

import android.content.Context
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.services.domain.UbiUtilsService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge

object UbiConfigService {
    suspend fun determineServer(context: Context): UbiServer {
        try {
            val country = racePing(context)
            val regex = Regex("China", RegexOption.IGNORE_CASE)
            // matches needs the whole string to fit, ignoring case, so "china" picks China but
            // "People's Republic of China" does not.
            val isChina = regex.matches(country)
            return if (isChina) UbiServer.china else UbiServer.unitedKingdom
        } catch (e: Exception) {
            return UbiServer.unitedKingdom
        }
    }

    suspend fun racePing(context: Context): String {
        // If both lookups fail, neither emits, first() throws, and determineServer falls back to
        // the United Kingdom.
        return racePingFlow(context).first()
    }

    private fun racePingFlow(context: Context): Flow<String> {
        val pCOM = pingCOM(context)
        val pCN = pingCN(context)
        return merge(pCOM, pCN)
    }

    fun pingCN(context: Context): Flow<String> = flow {
        // A failing lookup emits nothing, so the other lookup decides the race.
        try {
            val country = UbiUtilsService.getIPCountryCN(context)
            emit(country)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun pingCOM(context: Context): Flow<String> = flow {
        try {
            val country = UbiUtilsService.getIPCountryCOM(context)
            emit(country)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
