/*
 * Turns a JSON array of raw command objects into a list of channel command records. fromJSONArray
 * skips entries that are not objects and passes each object to fromRaw, which maps its keys to
 * typed fields, parses the date strings and turns the mqtt text into an MQTTState. An error thrown
 * by fromRaw is not caught, so one object without a command_id makes the whole call fail. The
 * derived properties are computed from the stored fields each time they are read.
 */
package com.melrorio.android.iotconsole.entities.channel

import com.melrorio.android.iotconsole.entities.local.UbiActionCommand
import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.utils.UbiParseDate
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

data class UbiChannelCommand(
    val commandId: String,
    val commandString: String,
    val position: Int?,
    val executedAt: Date?,
    val createdAt: Date?,
    val channelId: String?,
    val mqtt: MQTTState,
    val mqttCt: String?,
    val expiredAt: Date?,
    val sourceId: String?
) {
    val id: String get() = commandId

    /// true when an execution time is set
    val isExecuted: Boolean get() = executedAt != null

    /**
     * Parsed again from commandString on every read; nothing is cached.
     */
    val actionCommand: UbiActionCommand get() = UbiActionCommand.fromString(commandString)

    companion object {
        fun fromJSONArray(array: JSONArray): List<UbiChannelCommand> {
            val result = mutableListOf<UbiChannelCommand>()
            for (i in 0 until array.length()) {
                // getJSONObject throws for entries that are not objects, which become null and are
                // skipped, so [{...}, 5] yields one command.
                val jsonObject = try {
                    array.getJSONObject(i)
                } catch (e: Exception) {
                    null
                }
                if (jsonObject != null) {
                    result.add(fromRaw(jsonObject))
                }
            }
            return result
        }

        private fun fromRaw(raw: JSONObject): UbiChannelCommand {
            // optString returns an empty string for a missing key, so a missing command_id and an
            // empty one both reach the throw below.
            val commandId = raw.optString("command_id")
            if (commandId.isEmpty()) {
                throw (UbiError.UnexpectedWithMessage("command_id is nil"))
            }
            val commandString = raw.optString("command_string") ?: ""
            // A missing or null key gives null; a value that is not a number gives 0 through
            // optInt.
            val position = if (raw.isNull("position")) null else raw.optInt("position")
            // A non-null value is cast to String, so a numeric date makes the cast throw.
            val executedAt = raw.tryGet("executed_at")?.let { UbiParseDate(it as String) }
            val createdAt = raw.tryGet("created_at")?.let { UbiParseDate(it as String) }
            // A missing or null key gives null for channelId, mqttCt and sourceId.
            val channelId = if (raw.isNull("channel_id")) null else raw.optString("channel_id")
            // A missing mqtt key gives an empty string here, which maps to Unknown("").
            val mqtt = MQTTState.fromRaw(raw.optString("mqtt"))
            val mqttCt = if (raw.isNull("mqtt_ct")) null else raw.optString("mqtt_ct")
            val expiredAt = raw.tryGet("expired_at")?.let { UbiParseDate(it as String) }
            val sourceId = if (raw.isNull("source_id")) null else raw.optString("source_id")

            return UbiChannelCommand(
                commandId = commandId,
                commandString = commandString,
                position = position,
                executedAt = executedAt,
                createdAt = createdAt,
                channelId = channelId,
                mqtt = mqtt,
                mqttCt = mqttCt,
                expiredAt = expiredAt,
                sourceId = sourceId
            )
        }
    }


    sealed class MQTTState {
        data object Sent : MQTTState()
        data class Unknown(val raw: String?) : MQTTState()

        companion object {
            fun fromRaw(raw: String?): MQTTState {
                // Matching ignores case, so "SENT" maps to Sent; any other text is kept unchanged
                // in Unknown.
                val value = raw?.lowercase()
                return when (value) {
                    "sent" -> Sent
                    else -> Unknown(raw)
                }
            }
        }
    }
}
