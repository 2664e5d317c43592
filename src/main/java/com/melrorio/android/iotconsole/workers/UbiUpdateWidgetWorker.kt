/*
 * Refreshes home-screen Glance widgets: for each widget id it reads the channel id saved in that
 * widget's preferences state, fetches the channel, saves its icon as a rounded PNG in app storage
 * and hands a JSON payload to the onRecompose callback, which does the drawing. Any failure while
 * building one widget's data is turned into an error payload for that widget, so the widget still
 * gets redrawn. Timeouts are nested: the whole pass is capped at 5 seconds and each widget at 2
 * seconds, so with three or more slow widgets the outer cap can end the pass before the later ones
 * run.
 */
package com.melrorio.android.iotconsole.workers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition

import coil.Coil
import coil.request.ImageRequest

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.getLastValueFormatted
import com.melrorio.android.iotconsole.entities.channel.field.icon
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedState
import com.melrorio.android.iotconsole.entities.channel.v2.getIconUrl
import com.melrorio.android.iotconsole.entities.channel.v2.visibleFields
import com.melrorio.android.iotconsole.services.UbiConstantOldService
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.domain.UbiChannelService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.widgets.utils.UbiAppWidgetPayload

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Date

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

class UbiUpdateWidgetWorker(
    val context: Context,
    val appWidgetIds: IntArray,
    val onRecompose: suspend (context: Context, glanceId: GlanceId, payload: UbiAppWidgetPayload) -> Unit
) {
    /**
     * Does nothing for an empty id array; if the 5-second cap is hit, withTimeout throws
     * TimeoutCancellationException out of this method.
     */
    suspend fun doWork() {
        // Limit the whole update of all widgets to 5 seconds
        if (appWidgetIds.isNotEmpty()) {
            withTimeout(5000L) {
                updateWidgets(context, appWidgetIds)
            }
        }
    }

    /**
     * Widgets are updated one after another; a timeout or other exception for one widget is only
     * printed, and the loop moves on to the next id.
     */
    private suspend fun updateWidgets(context: Context, appWidgetIds: IntArray, timeoutForEach: Long = 2000L) {
        val manager = GlanceAppWidgetManager(context)
        appWidgetIds.forEach {
            // This lookup sits outside the try, so an exception here is not handled per widget and
            // stops the rest of the loop.
            val glanceId = manager.getGlanceIdBy(it)

            try {
                withTimeout(timeoutForEach) {
                    updateWidgetByGlanceId(context, glanceId)
                }
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
    }

    private suspend fun updateWidgetByGlanceId(context: Context, glanceId: GlanceId) {
        try {
            val state: Preferences = getAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId)
            // A widget with no saved channel id throws here; the catch below turns the localized
            // message into an error payload for that widget.
            val channelId = state[stringPreferencesKey("UBI_WIDGET_PREFS_KEY_EXPECT_CHANNEL_ID")]
                ?: throw IllegalStateException(context.getString(R.string.error_WidgetWaitingForChannel))

            updateWidgetWithChannelIdByGlanceId(context, glanceId, channelId)
        } catch (error: Exception) {
            // Update widget with error
            updateWidgetWithErrorByGlanceId(context, glanceId, error)
        }
    }

    private suspend fun updateWidgetWithChannelIdByGlanceId(
        context: Context,
        glanceId: GlanceId,
        channelId: String
    ) {
        // 1.Check for authentication first
        val accessToken =
            UbiAuthService.shared().token ?: throw UbiError.WidgetRequireAuthenticationAndTargetChannel


        // 2.Format the current date as the last updated time
        val lastUpdated = UbiConstantOldService.getDateFormatYMD().format(Date())

        // 3.Fetch real channel data by channelId
        val channel = UbiChannelService.view(context, channelId)
        val channelName = channel.name
        val channelOnline = channel.computedState.label
        val channelIcon = channel.getIconUrl(context)
        val channelProminent = channel.computedState.prominentColor

        // 4.Convert channel icon url to be local path
        val timestamp = abs(Date().time)
        val localFileName = "ubi-channel-avatar-${channel.channelId}-${timestamp}"
        val localFile = File(context.filesDir, localFileName).absolutePath
        // A missing icon URL, or any failure while loading or saving the icon, leaves the avatar
        // path null instead of failing the whole widget.
        val localFilePath = try {
            if (channelIcon != null) {
                loadImageUrlToFile(context, channelIcon, localFile)
                localFile
            } else null
        } catch (error: Exception) {
            null
        }

        // 5.Last entry time
        val channelLastEntryTime = channel.lastEntryDate
            .let {
                // When the channel has no last entry date, the text "N/A" is shown.
                if (it != null) {
                    UbiConstantOldService.getDateFormatFull().format(it)
                } else "N/A"
            }

        // 6.Build up fields
        val fields = extractFields(channel)

        // Create final data as the key to glance template
        val templateData = UbiAppWidgetPayload(
            dataToShow = JSONObject(
                mapOf(
                    "TOKEN_ID" to accessToken,
                    "LAST_UPDATED" to lastUpdated,
                    "CHANNEL_ID" to channelId,
                    "CHANNEL_NAME" to channelName,
                    "CHANNEL_ONLINE" to channelOnline,
                    "CHANNEL_AVATAR" to localFilePath,
                    "CHANNEL_LAST_ENTRY_DATE" to channelLastEntryTime,
                    "CHANNEL_PROMINENT_COLOR" to channelProminent,
                    "CHANNEL_FIELDS" to fields,
                )
            ),
        )
        // The payload is passed on unchanged; the caller decides how the template uses these keys.
        onRecompose(context, glanceId, templateData)
    }

    private suspend fun updateWidgetWithErrorByGlanceId(context: Context, glanceId: GlanceId, error: Exception) {
        // localizedMessage can be null, and then the payload has a null error message.
        val errorMessage = if (error is UbiError) error.message(context) else error.localizedMessage
        val templateData = UbiAppWidgetPayload(errorMessage = errorMessage)
        onRecompose(context, glanceId, templateData)
    }

    private fun extractFields(channel: UbiChannel): List<JSONObject> {
        // When the channel has no visible fields, one placeholder field from emptyWidget is used,
        // so the list always has at least one entry.
        return (channel.visibleFields.takeUnless { it.isEmpty() }
            ?: listOf(UbiChannelField.emptyWidget(context))).map {
            mapOf(
                "fieldIconImage" to it.icon.toString(),
                "fieldName" to (it.name ?: ""),
                "fieldValue" to it.getLastValueFormatted(context, false),
                "fieldUnit" to it.unit.label,
            ).let { obj -> JSONObject(obj) }
        }
    }

    /**
     * fileName is the absolute path built by the caller. The output stream is closed in the
     * finally block, so it is closed even when compress throws, and any failure is rethrown as a
     * plain Exception carrying the original message.
     */
    private suspend fun loadImageUrlToFile(context: Context, iconUrl: String, fileName: String) {
        var outputStream: OutputStream? = null
        try {
            try {
                val loader = Coil.imageLoader(context)
                val request = ImageRequest.Builder(context)
                    .data(iconUrl)
                    .allowHardware(false) // Disable hardware bitmaps.
                    .build()

                val file = File(fileName)
                val result = loader.execute(request).drawable
                // If Coil returns a drawable that is not a BitmapDrawable, this cast throws
                // ClassCastException, which the catch below rethrows as a plain Exception.
                val bitmap = (result as BitmapDrawable).bitmap
                val roundedBitmap = convertToRoundedBitmap(bitmap)

                outputStream = withContext(Dispatchers.IO) { FileOutputStream(file) }
                // PNG keeps the transparent corners, and Android ignores the quality argument for
                // this lossless format. The Boolean result of compress is not checked.
                roundedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            } catch (error: Exception) {
                error.printStackTrace()
                throw Exception(error.localizedMessage ?: "Load image failed.")
            }
        } finally {
            withContext(Dispatchers.IO) {
                outputStream?.close()
            }
        }
    }

    private fun convertToRoundedBitmap(bitmap: Bitmap): Bitmap {
        try {
            val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val paint = Paint()
            val rect = Rect(0, 0, bitmap.width, bitmap.height)
            val rectF = RectF(rect)
            // The radius is half the shorter side. For a 120x80 image it is 40, which gives an
            // 80-pixel circle on a square image and a shape with fully rounded ends on a
            // rectangular one.
            val roundPx = (minOf(bitmap.width, bitmap.height) / 2).toFloat()
            paint.isAntiAlias = true
            canvas.drawARGB(0, 0, 0, 0)
            // 0xBDBDBD has no alpha byte, so the next line makes it opaque. The mask colour itself
            // never shows, because SRC_IN keeps only the mask's alpha.
            paint.color = 0xBDBDBD
            paint.alpha = 255
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint)
            // With SRC_IN, the bitmap is drawn only where the rounded rectangle left opaque
            // pixels, so the area outside the rounded shape stays transparent.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, rect, rect, paint)
            return output
        } catch (error: Exception) {
            error.printStackTrace()
            throw error
        }
    }
}
