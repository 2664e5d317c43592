package com.melrorio.android.iotconsole.services.remote

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Drops any token_id the request URL already carries, so the token added next by
 * UbiRemoteAuthInterceptor is the only one sent.
 */
class UbiRemoteSanitizeInterceptor: Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.url.queryParameter("token_id") == null) {
            return chain.proceed(request)
        }
        val sanitizedUrl = request.url.newBuilder()
            .removeAllQueryParameters("token_id")
            .build()
        return chain.proceed(request.newBuilder().url(sanitizedUrl).build())
    }
}
