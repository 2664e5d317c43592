/*
 * Appends the shared auth token to each outgoing OkHttp request as a token_id query parameter,
 * blocking the calling thread while the token is read.
 */
package com.melrorio.android.iotconsole.services.remote

import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

class UbiRemoteAuthInterceptor: Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val interceptedRequestBuilder = chain.request().newBuilder()
        // Reads the current token. With no token, the request is sent
        // unchanged.
        val token = runBlocking {  UbiAuthService.shared().token }
        if(token != null) {
            // The URL is rebuilt from the original request, and addQueryParameter appends, so any
            // token_id already present stays next to the new one.
            val urlWithToken = chain.request().url.newBuilder()
                    .addQueryParameter("token_id",token)
                    .build()
            interceptedRequestBuilder.url(urlWithToken)
        }
        return chain.proceed(interceptedRequestBuilder.build())
    }
}
