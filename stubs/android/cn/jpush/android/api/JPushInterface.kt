// Stand-in for the JPush SDK (cn.jpush.android), which is not served on Maven Central.
// Only the members the app calls; no network. init() gives the device a local registration id
// that stays the same across runs.
package cn.jpush.android.api

import android.content.Context
import java.util.UUID

object JPushInterface {
    private const val PREFS = "jpush-stand-in"
    private const val KEY_REGISTRATION_ID = "registration_id"

    private var debugMode: Boolean = false

    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        debugMode = debug
    }

    @JvmStatic
    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_REGISTRATION_ID, null) == null) {
            prefs.edit().putString(KEY_REGISTRATION_ID, UUID.randomUUID().toString().replace("-", "")).apply()
        }
    }

    /**
     * "" until init() has run, as the SDK answers before registration.
     */
    @JvmStatic
    fun getRegistrationID(context: Context): String? {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "")
    }
}
