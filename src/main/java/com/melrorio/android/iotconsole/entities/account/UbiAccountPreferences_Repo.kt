/*
 * Loads preferences by parsing the settings object that the remote service returns, and saves them
 * by sending asJSONObject back through the same singleton, which includes any raw keys that were
 * read.
 */
package com.melrorio.android.iotconsole.entities.account

import android.content.Context

import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.account.getAccountPreferences
import com.melrorio.android.iotconsole.services.remote.account.saveAccountPreferences

fun UbiAccountPreferences.Companion.get(context: Context): UbiAccountPreferences {
  return UbiAccountPreferences.fromJsonObject(
    context,
    UbiRemoteService.singleton.getAccountPreferences(context).settings
  )
}

fun UbiAccountPreferences.save(context: Context) {
  UbiRemoteService.singleton.saveAccountPreferences(context, this.asJSONObject())
}
