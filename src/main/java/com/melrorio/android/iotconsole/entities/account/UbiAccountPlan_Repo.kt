/*
 * Fetches the user's plan through the remote service singleton and parses its userPlan into a
 * UbiAccountPlan, callable as UbiAccountPlan.get(context).
 */
package com.melrorio.android.iotconsole.entities.account

import android.content.Context

import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.account.getAccountPlan

fun UbiAccountPlan.Companion.get(context: Context)
    = UbiAccountPlan.fromJSONObject(UbiRemoteService.singleton.getAccountPlan(context).userPlan)
