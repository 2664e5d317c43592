/*
 * Parses a raw version-check response as JSON once, at construction, and exposes its "ios" and
 * "android" objects as VersionData.
 */
package com.melrorio.android.iotconsole.services.remote.utils

import org.json.JSONException
import org.json.JSONObject

data class GetAppLatestVersion(val raw: String) {
    private val parsedResp = try { JSONObject(raw) } catch (e: Exception) { throw RuntimeException("Invalid HTTP Response", e) }
    /**
     * getJSONObject throws JSONException when the key is missing or is not an object.
     */
    @Throws(JSONException::class)
    fun getIos(): VersionData = VersionData.fromJsonObject(parsedResp.getJSONObject("ios"))

    @Throws(JSONException::class)
    fun getAndroid(): VersionData = VersionData.fromJsonObject(parsedResp.getJSONObject("android"))
}
