/*
 * Copies each request's body into an in-memory okio Buffer, then forwards the original request
 * unchanged.
 */
package com.melrorio.android.iotconsole.services.remote

import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

class UbiRemoteLoggingInterceptor: Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val buffer = Buffer()
        // A request without a body, such as a GET, writes nothing.
        request.body?.writeTo(buffer)
        return chain.proceed(request)
    }
}
