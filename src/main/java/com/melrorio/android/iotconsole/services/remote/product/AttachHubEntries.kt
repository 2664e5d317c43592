/*
 * Wraps the raw reply to the hub-entry attach request, parsing it as JSON once and turning its
 * successful and unsuccessful arrays into EntryInfo lists.
 */
package com.melrorio.android.iotconsole.services.remote.product

import org.json.JSONObject

/**
 * addHubEntries is a POST request.
 */
data class AttachHubEntries(val raw: String) {
    /**
     * A body that is not JSON throws RuntimeException here, at construction, so the getters only
     * ever see parsed data.
     */
    private val parsedResp = try { JSONObject(raw) }
        catch (e: Exception) { throw java.lang.RuntimeException("Invalid HTTP Response", e) }

    /**
     * A missing key or any parse error yields an empty list.
     */
    fun getSuccessfulEntries(): List<EntryInfo> {
        return try {
            parsedResp.optJSONArray("successful_entries")?.let {
                EntryInfo.fromJSONArray(it)
            } ?: listOf()
        } catch (e: Exception) { listOf() }
    }

    fun getUnsuccessfulEntries(): List<EntryInfo> {
        return try {
            parsedResp.optJSONArray("unsuccessful_entries")?.let {
                EntryInfo.fromJSONArray(it)
            } ?: listOf()
        } catch (e: Exception) { listOf() }
    }
}
