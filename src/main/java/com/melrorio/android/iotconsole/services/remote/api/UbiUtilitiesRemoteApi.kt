/*
 * Fetches the ip-info utility resource with a plain GET from one of two fixed hosts and passes the
 * request to proceedRequest. Unlike the channel calls, these URLs don't depend on the current
 * server setting.
 */
package com.melrorio.android.iotconsole.services.remote.api

import com.melrorio.android.iotconsole.services.remote.UbiRemoteResponse
import com.melrorio.android.iotconsole.services.remote.api.base.UbiBaseApi
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

object UbiUtilitiesRemoteApi: UbiBaseApi() {

    suspend fun getIPCountryCOM(): UbiRemoteResponse {
        val url =
            ("https://api-cdn.vendor-global.example/utilities/ip-info").toHttpUrl()
        val request = Request.Builder()
            .method("GET", null)
            .url(url)
            .build()
        return proceedRequest(request)
    }

    /**
     * The request matches getIPCountryCOM except for the host, so the caller chooses which host to
     * query.
     */
    suspend fun getIPCountryCN(): UbiRemoteResponse {
        val url =
            ("https://api-cdn.vendor-cn.example/utilities/ip-info").toHttpUrl()
        val request = Request.Builder()
            .method("GET", null)
            .url(url)
            .build()
        return proceedRequest(request)
    }
}
