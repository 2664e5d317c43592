package com.melrorio.android.iotconsole.services.remote

import android.net.TrafficStats
import android.os.Process
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Tags the thread's network traffic with the app uid so it shows up in network stats.
 */
class UbiRemoteThreadTaggingInterceptor: Interceptor {
    /**
     * The tag is set on the calling thread and is not cleared after the request.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        TrafficStats.setThreadStatsTag(Process.myUid())
        return chain.proceed(chain.request())
    }
}
