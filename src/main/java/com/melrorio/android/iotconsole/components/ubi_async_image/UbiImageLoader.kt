/*
 * Keeps one observable state flow per image URL and fills it from a network download on the IO
 * dispatcher. Callers must first call getImageStateFlow, which registers a Pending flow. loadByUrl
 * and preload only write into flows that already exist, so results for unregistered URLs are
 * dropped. GIF URLs end as an AnimatedImage holding a File; all others end as a RasterImage
 * holding a Bitmap. resetCache wipes the app cache directory and every flow.
 */
package com.melrorio.android.iotconsole.components.ubi_async_image

import android.content.Context
import android.graphics.Bitmap
import com.melrorio.android.iotconsole.extensions.string.isValidURL
import com.melrorio.android.iotconsole.extensions.ubiSessionForRequestPhoto
import com.melrorio.android.iotconsole.services.UbiInjectService
import com.melrorio.android.iotconsole.services.error.UbiError
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object UbiImageLoader {
    /**
     * Keyed by the URL string exactly as passed in. Each flow's value moves from Pending to an
     * image or an Error.
     */
    private val imageCache = ConcurrentHashMap<String, MutableStateFlow<ImageResult>>()

    fun resetCache() {
        (UbiInjectService.dict[Pair("applicationContext", Context::class)] as Context)
            .cacheDir
            .deleteRecursively()

        // Flows already handed out leave the map, so later loads never update them. New
        // getImageStateFlow calls start fresh Pending flows.
        imageCache.clear()
    }

    suspend fun preload(urlStrings: List<String>) {
        urlStrings.forEach {
            try {
                preload(it)
            } catch (_: Exception) {
                // A failed URL does not stop preloading the rest
            }
        }
    }

    private suspend fun preload(urlString: String) {
        if (!urlString.isValidURL()) return
        val requestUrl = URL(urlString)
        val session = withContext(Dispatchers.IO) { requestUrl.openConnection() } as HttpURLConnection
        val data = withContext(Dispatchers.IO) {
            session.ubiSessionForRequestPhoto(
                session,
                urlString.isGIF(),
                urlString
            )
        }
        // The response code is read only after the body fetch. A failure reading it becomes
        // HttpStatusCodeNotFound, which the list overload swallows.
        val responseError = try {
            session.responseCode
        } catch (_: Exception) {
            throw UbiError.HttpStatusCodeNotFound
        }
        if (responseError !in (200..299)) throw UbiError.InvalidHttpResponse
        if (data == null) throw UbiError.InvalidHttpResponse
        if (urlString.isGIF()) {
            imageCache[urlString]?.value = ImageResult.AnimatedImage(data as File)
        } else {
            imageCache[urlString]?.value = ImageResult.RasterImage(data as Bitmap)
        }
    }

    fun getImageStateFlow(url: String): StateFlow<ImageResult> {
        // getOrPut returns an existing flow when present, so repeated callers share one flow and
        // any result it already holds.
        return imageCache.getOrPut(url) {
            MutableStateFlow(ImageResult.Pending)
        }
    }

    private fun updateImageState(url: String, result: ImageResult) {
        imageCache[url]?.value = result
    }

    suspend fun loadByUrl(url: String) {
        // When no flow is registered for this URL, this Error is silently dropped.
        if (url.isEmpty() || !url.isValidURL()) {
            updateImageState(url, ImageResult.Error("Invalid URL"))
            return
        }

        val currentState = imageCache[url]
        // A missing flow (null) also returns here. A finished result, even an Error, is not
        // retried by this method until resetCache empties the map.
        if (currentState?.value !is ImageResult.Pending) return

        updateImageState(url, ImageResult.Pending)

        try {
            val requestUrl = URL(url)

            val session = withContext(Dispatchers.IO) { requestUrl.openConnection() } as HttpURLConnection
            val data = withContext(Dispatchers.IO) {
                session.ubiSessionForRequestPhoto(
                    session,
                    url.isGIF(),
                    url
                )
            }
            val responseCode = session.responseCode

            // A status of 404 with data and a status of 200 with null data both end as this same
            // generic Error.
            if (responseCode in 200..299 && data != null) {
                if (url.isGIF()) {
                    updateImageState(url, ImageResult.AnimatedImage(data as File))
                } else {
                    updateImageState(url, ImageResult.RasterImage(data as Bitmap))
                }
            } else {
                updateImageState(url, ImageResult.Error("HTTP error or empty data"))
            }
        } catch (e: Exception) {
            // Connection failures and failed File or Bitmap casts of unexpected data both land
            // here.
            updateImageState(url, ImageResult.Error(e.localizedMessage ?: "Unknown error"))
        }
    }
}
