/*
 * Wraps an OkHttp response, keeping its status code and parsing the body text as a JSON object
 * once, at construction.
 */
package com.melrorio.android.iotconsole.services.remote

import okhttp3.Response
import org.json.JSONObject
import org.json.JSONTokener

data class UbiRemoteResponse(val okHttpResponse: Response) {
    val code: Int? = okHttpResponse.code

    /**
     * A top-level JSON array fails the cast with a ClassCastException.
     */
    val body: JSONObject = JSONTokener(okHttpResponse.body?.string() ?: "").nextValue() as JSONObject

    override fun toString(): String
    {
        return String.format(this::class.simpleName + ":%ncode=%d%nbody=%s", code, body)
    }
}
