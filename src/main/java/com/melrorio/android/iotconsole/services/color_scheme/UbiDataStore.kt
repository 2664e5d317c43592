package com.melrorio.android.iotconsole.services.color_scheme

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's preferences DataStore (colour scheme, channel sorting order), one per process.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
