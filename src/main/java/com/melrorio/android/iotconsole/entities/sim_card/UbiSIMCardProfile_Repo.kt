/*
 * Suspending lookup that asks the shared remote service singleton for one ICCID's SIM card profile
 * and returns its profile.
 */
package com.melrorio.android.iotconsole.entities.sim_card

import android.content.Context

import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.sim_card.getSIMCardProfile

suspend fun UbiSIMCardProfile.Companion.Get(context: Context, iccid: String) =
    UbiRemoteService.singleton.getSIMCardProfile(context, iccid).profile
