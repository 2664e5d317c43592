/*
 * Keeps the app's settings and session values in one SharedPreferences file, reached through a
 * lazily created singleton. The file is opened with the Context bound as "applicationContext" in
 * UbiInjectService, so that bind must come before singleton is first read. set stores every value
 * as text under its LocalStorageKey name. getString and getBool read values back, setObject and
 * getObject go through Gson JSON, and resetAccountRelated clears the per-account keys.
 */
package com.melrorio.android.iotconsole.services

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

class UbiLocalStorageService private constructor() {
    /**
     * Looked up again on every read rather than held.
     */
    val context: Context
        get() {
            return UbiInjectService.get<Context>("applicationContext")
        }
    /**
     * Chosen once at construction: a package name containing "UI-Testing" uses a separate
     * preferences file.
     */
    val sharedPreferences: SharedPreferences =
        if (context.packageName.contains("UI-Testing"))
            context.getSharedPreferences("group.melrorio-app-ui-testing", Context.MODE_PRIVATE)
        else
            context.getSharedPreferences("group.melrorio-app", Context.MODE_PRIVATE)

    enum class LocalStorageKey {
        SERVER,
        SERVER_CUSTOM_ENDPOINT,
        TOKEN,
        BOARDING_DONE,
        WIFI_INFO_PASSWORD,
        WIFI_INFO_TYPE,
        WIFI_INFO_REMEMBER,
        LAST_SIGN_IN_USERNAME,
        LAST_SIGN_IN_PASSWORD,
        LOGIN_ACCOUNTS_CACHE,
        AGREED_TERMS,
        LANGUAGE,
        LANGUAGE_COUNTRY;

        // The text saved as the preference key; renaming one leaves values stored under the old
        // name unreadable.
        val string: String
            get() {
                return when (this) {
                    SERVER -> "ubi-server"
                    SERVER_CUSTOM_ENDPOINT -> "ubi-server-custom-endpoint"
                    TOKEN -> "ubi-token"
                    BOARDING_DONE -> "ubi-boarding-done"
                    WIFI_INFO_PASSWORD -> "ubi-wifi-info-password"
                    WIFI_INFO_TYPE -> "ubi-wifi-info-type"
                    WIFI_INFO_REMEMBER -> "ubi-wifi-info-remember"
                    LAST_SIGN_IN_USERNAME -> "ubi-last-sign-in-username"
                    LAST_SIGN_IN_PASSWORD -> "ubi-last-sign-in-password"
                    LOGIN_ACCOUNTS_CACHE -> "ubi-login-accounts-cache"
                    AGREED_TERMS -> "ubi-agreed-terms"
                    LANGUAGE -> "ubi-language"
                    LANGUAGE_COUNTRY -> "ubi-language-country"
                }
            }

        companion object {
            /**
             * Recomputed on each read as every entry not excluded here, which gives TOKEN, the
             * three WIFI_INFO keys and AGREED_TERMS; a new entry joins unless it is added to the
             * exclusions.
             */
            val accountRelatedKeys: List<LocalStorageKey>
                get() = LocalStorageKey.entries.filter { element ->
                    element != SERVER
                            && element != SERVER_CUSTOM_ENDPOINT
                            && element != LOGIN_ACCOUNTS_CACHE
                            && element != BOARDING_DONE
                            && element != LAST_SIGN_IN_USERNAME
                            && element != LAST_SIGN_IN_PASSWORD
                            && element != LANGUAGE
                            && element != LANGUAGE_COUNTRY
                }
        }
    }

    /**
     * For example, set(true, BOARDING_DONE) stores "true" and set(42, ...) stores "42"; apply
     * writes to disk in the background, while later reads see the value at once.
     */
    fun set(value: Any?, forKey: LocalStorageKey) {
        val editor = sharedPreferences.edit()
        // Every value is stored as text. A null value removes the key.
        if (value == null) editor.remove(forKey.string) else editor.putString(forKey.string, value.toString())
        editor.apply()
    }

    fun get(forKey: LocalStorageKey): String? = getString(forKey)

    fun getString(forKey: LocalStorageKey): String? {
        return sharedPreferences.getString(forKey.string, null)
    }

    fun clear(forKey: LocalStorageKey) {
        val editor = sharedPreferences.edit()
        editor.remove(forKey.string)
        editor.apply()
    }

    /**
     * A missing key gives false. Any value written by set is a string, so getBoolean throws on it
     * and the stored text is read instead: only "true" (any case) gives true.
     */
    fun getBool(forKey: LocalStorageKey): Boolean {
        val result = try {
            sharedPreferences.getBoolean(forKey.string, false)
        } catch (_: Exception) {
            sharedPreferences.all[forKey.string].toString().toBoolean()
        }
        return result
    }

    fun <T> setObject(value: T, forKey: LocalStorageKey) {
        try {
            // A Gson failure is swallowed and nothing is written, so the old value stays.
            val jsonStringify = Gson().toJson(value)
            set(jsonStringify, forKey)
        } catch (_: Exception) {
        }
    }

    /**
     * Reified so that T::class.java is available, but it carries no type arguments, so for a
     * generic T such as a list Gson cannot know the element type; a missing key or bad or
     * mismatched JSON yields null.
     */
    inline fun <reified T> getObject(forKey: LocalStorageKey): T? {
        val json = sharedPreferences.getString(forKey.string, null) ?: return null
        return try {
            val gson = Gson()
            gson.fromJson(json, T::class.java)
        } catch (_: Exception) {
            null
        }
    }

    fun resetAccountRelated() {
        val keys = LocalStorageKey.accountRelatedKeys
        for (key in keys) {
            // AGREED_TERMS is account-related but kept, so only the token and the three Wi-Fi keys
            // are cleared.
            if (key != LocalStorageKey.AGREED_TERMS) {
                clear(key)
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: UbiLocalStorageService? = null

        val singleton: UbiLocalStorageService
            get() = INSTANCE ?: synchronized(this) {
                INSTANCE ?: UbiLocalStorageService().also { INSTANCE = it }
            }
    }
}
