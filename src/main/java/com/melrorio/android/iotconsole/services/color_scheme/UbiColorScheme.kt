/*
 * Holds the chosen color scheme (system, light or dark) as Compose state and persists its raw
 * string under the colorScheme key in the application context's DataStore. The shared instance is
 * built lazily by singleton, and its init reads the stored choice before the object is returned.
 * saveSelectedColorScheme only writes to storage and leaves selectedColorScheme unchanged.
 */
package com.melrorio.android.iotconsole.services.color_scheme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.services.UbiInjectService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class UbiColorScheme {
    var currentColorScheme: com.melrorio.android.iotconsole.services.color_scheme.ColorScheme? = null
        set(value) {
            field = value
        }
    private val colorSchemeKey = stringPreferencesKey("colorScheme")
    /**
     * This is Compose state, so readers recompose when it is assigned; it stays System until the
     * load finishes.
     */
    var selectedColorScheme: Scheme by mutableStateOf(Scheme.System)

    /**
     * rawValue is the stored string and loading matches it exactly, so renaming one orphans saved
     * choices.
     */
    enum class Scheme(val rawValue: String) {
        System("system"), Light("light"), Dark("dark");

        fun label(context: Context): String {
            return when (this) {
                System -> context.getString(R.string.ColorScheme_System)
                Light -> context.getString(R.string.ColorScheme_Light)
                Dark -> context.getString(R.string.ColorScheme_Dark)
            }
        }
    }

    init {
        loadSelectedColorScheme()
    }

    private fun loadSelectedColorScheme() {
        // The context is looked up in the injection map and cast, and the cast throws if the entry
        // is missing.
        val context: Context = UbiInjectService.dict[Pair("applicationContext", Context::class)] as Context
        // runBlocking blocks the calling thread until the first preferences snapshot is read.
        runBlocking {
            val preferences = context.dataStore.data.first()
            // Unknown or missing stored values fall back to following the system
            selectedColorScheme =
                preferences[colorSchemeKey]?.let { rawValue ->
                    Scheme.values().firstOrNull { it.rawValue == rawValue }
                } ?: Scheme.System
        }
    }

    fun saveSelectedColorScheme(scheme: Scheme) {
        val context: Context = UbiInjectService.dict[Pair("applicationContext", Context::class)] as Context
        runBlocking {
            context.dataStore.edit { preferences ->
                preferences[colorSchemeKey] = scheme.rawValue
            }
        }
    }

    companion object {
        @Volatile
        private var instance: UbiColorScheme? = null

        val singleton: UbiColorScheme
            get() = instance ?: synchronized(this) {
                instance ?: UbiColorScheme().also { instance = it }
            }
    }
}
