/*
 * Decides whether the installed app needs an update by comparing its version name with the remote
 * minimum and resource versions. checkVersion fetches the Android entry through UbiRemoteService,
 * parses each version as dotted major.minor.patch, and returns a forced update, an optional update
 * or noNewer. Any exception during the fetch or the comparison also yields noNewer.
 */
package com.melrorio.android.iotconsole.services.app_version

import android.content.Context

import com.melrorio.android.iotconsole.services.UbiInjectService
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.utils.VersionData
import com.melrorio.android.iotconsole.services.remote.utils.getAppLatestVersion

class UbiAppVersionService private constructor() {

    companion object {
        @Volatile
        private var instance: UbiAppVersionService? = null
        val singleton: UbiAppVersionService
            get() {
                // Double-checked locking: the @Volatile field lets later callers skip the lock
                // once the instance is built.
                return instance ?: synchronized(this) {
                    instance ?: UbiAppVersionService().also { instance = it }
                }
            }
    }

    fun checkVersion(context: Context): CheckVersionResult {
        return try {
            val resp = UbiRemoteService.singleton.getAppLatestVersion(context)
            val versionData = resp.getAndroid()

            val minRequiredVersion = Version.from(versionData.requiredMinVersion)
            val targetResourceVersion = Version.from(versionData.resourceVersion)
            val marketVersion = Version.from(marketVersion)

            // The minimum is tested first, so a build below both versions counts as forced.
            // Example: installed 1.2.0 with minimum 1.3.0 is forced; with minimum 1.0.0 and
            // resource 1.4.0 it is optional.
            if (marketVersion.less(minRequiredVersion)) {
                CheckVersionResult(newerVersion = versionData, forcedAppUpdate = true)
            } else if (marketVersion.less(targetResourceVersion)) {
                CheckVersionResult(newerVersion = versionData, forcedAppUpdate = false)
            } else {
                CheckVersionResult.noNewer
            }
        } catch (ex: Exception) {
            CheckVersionResult.noNewer
        }
    }

    val marketVersion: String
        get() {
            var marketVersion: String? = "N/A"
            try {
                val context = UbiInjectService.dict[Pair("applicationContext", Context::class)] as Context
                marketVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (ex: Exception) {
                // fall back to "N/A"
            }
            // versionName may be null. "N/A" parses to -1 in every part, so it is older than any
            // numeric version.
            return marketVersion ?: "N/A"
        }

    data class CheckVersionResult(val newerVersion: VersionData?, var forcedAppUpdate: Boolean) {
        companion object {
            val noNewer: CheckVersionResult = CheckVersionResult(null, false)
        }
    }

    data class Version(val raw: String) {

        companion object {
            fun from(raw: String): Version = Version(raw)
        }

        fun less(other: Version): Boolean {
            // Compares major, then minor, then patch. Missing or non-numeric parts count as -1, so
            // "2.1" is less than "2.1.0".
            return major < other.major || (major == other.major && minor < other.minor) || (major == other.major && minor == other.minor && patch < other.patch)
        }

        private val major: Int
            get() = raw.split(".").getOrNull(0)?.toIntOrNull() ?: -1

        private val minor: Int
            get() = raw.split(".").getOrNull(1)?.toIntOrNull() ?: -1

        private val patch: Int
            get() = raw.split(".").getOrNull(2)?.toIntOrNull() ?: -1

        override fun toString(): String {
            return raw
        }
    }
}
