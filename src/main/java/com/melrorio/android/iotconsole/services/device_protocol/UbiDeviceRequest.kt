/*
 * Wraps a JSON device command and an optional timeout; both serializers emit the command's JSON
 * text followed by a carriage return.
 */
package com.melrorio.android.iotconsole.services.device_protocol

import com.melrorio.android.iotconsole.entities.base.stringify
import org.json.JSONObject

data class UbiDeviceRequest(
  val command: JSONObject,
  /** Timeout for the request in seconds. */
  val timeout: Long? = null
) {
  private val endMark = "\r"

  fun asDataWithEndMark(): ByteArray {
    val string = "$command$endMark"
    // Kotlin's toByteArray without an argument encodes as UTF-8.
    return string.toByteArray()
  }

  fun asStringWithEndMark(): String {
    return "$command$endMark"
  }

  override fun toString(): String {
    var description = "UbiDeviceRequest [parse failed, description not available]"
    try {
      // If stringify throws, the placeholder text above is returned instead.
      description = command.stringify()
    } catch (_: Exception) {
    }
    return description
  }
}
