/*
 * Returns the FAQ items for the current server, fetching once per server key and keeping results
 * in an LRU cache of ten servers. Custom regions get an empty list without touching the cache. The
 * mutex serializes lookup and fetch, so concurrent callers wait for one request instead of each
 * sending their own.
 */
package com.melrorio.android.iotconsole.entities.faq

import android.content.Context
import android.util.LruCache
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.utils.getFAQList
import com.melrorio.android.iotconsole.services.utils.UbiStructWrapper
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object UbiFAQService {

    private val cache = object : LruCache<String, UbiStructWrapper<List<UbiFAQItem>>>(10) {}
    private val mutex = Mutex()

    suspend fun list(context: Context): List<UbiFAQItem> {
        val serverKey = UbiServer.current(context).key
        // if the region is custom, then return empty
        if (UbiServer.current(context).isRegionCustom()) {
            return listOf()
        }
        mutex.withLock {
            cache.get(serverKey).let { cache ->
                if (cache?.value?.isNotEmpty() == true){
                    return cache!!.value
                }
            }
            val resp = UbiRemoteService.singleton.getFAQList(
                context
            )
            val items = UbiFAQItem.fromResp(resp = resp.parsedResp)
            cache.put(serverKey, UbiStructWrapper(items))
            return items
        }

    }
}
