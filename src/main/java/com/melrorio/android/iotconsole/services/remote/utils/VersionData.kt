/*
 * Holds one platform's version info read from JSON. The keys "updateMessage" and "min_version" map
 * to resourceDescription and requiredMinVersion, and each absent key becomes an empty string.
 */
package com.melrorio.android.iotconsole.services.remote.utils

import org.json.JSONObject

data class VersionData(val resourceVersion: String, val resourceDescription: String, val resourceUrl: String, val requiredMinVersion: String) {
    companion object {
        private val emptyInstance = VersionData("", "", "", "")

        val empty: VersionData
            get() = emptyInstance

        fun fromJsonObject(raw: JSONObject?): VersionData {
            // A null object yields the shared all-empty instance instead of a new object.
            if (raw == null) return empty
            val version = raw.optString("version", "")
            val updateMessage = raw.optString("updateMessage", "")
            val url = raw.optString("url", "")
            val minVersion = raw.optString("min_version", "")
            return VersionData(version, updateMessage, url, minVersion)
        }
    }
}
