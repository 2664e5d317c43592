/*
 * Wraps a raw device reply string and reads its fields on demand. Every property reparses the JSON
 * on each access and turns a parse failure or a missing key into null or a default.
 * isResultSuccess combines the type, result and status fields to judge whether a reply succeeded.
 */
package com.melrorio.android.iotconsole.services.device_protocol

import com.melrorio.android.iotconsole.extensions.string.asJSONObject
import com.melrorio.android.iotconsole.services.error.UbiDeviceCode
import com.melrorio.android.iotconsole.services.error.UbiError

import org.json.JSONObject

data class UbiDeviceResponse(
  val responseString: String
) {
  override fun toString(): String {
    return responseString
  }

  private fun asJSON(): JSONObject {
    // Throws MalformedJSONData when the string is not a JSON object; each getter catches this.
    return responseString.asJSONObject() ?: throw UbiError.MalformedJSONData("response parse failed")
  }

  val isResult: Boolean
    get() = responseType == ResponseType.Result

  val isTap: Boolean
    get() = responseType == ResponseType.Tap

  private val status: Int?
    get() {
      try {
        val json = asJSON()
        // has() separates a missing status from a present one; a present but non-numeric status
        // reads as 0.
        return if (json.has("status")) json.optInt("status") else null
      } catch (_: Exception) {
        return null
      }
    }

  val code: UbiDeviceCode?
    get() {
      try {
        val json = asJSON()
        if (!json.has("code")) {
          return null
        }
        val codeValue = json.optString("code")
        return UbiDeviceCode(codeValue)
      } catch (_: Exception) {
        return null
      }
    }

  val result: String?
    get() {
      try {
        val json = asJSON()
        return if (json.has("result")) json.optString("result") else null
      } catch (_: Exception) {
        return null
      }
    }

  val isResultSuccess: Boolean
    get() {
      if (!this.isResult) {
        return false
      }
      // Either marker is enough, result "success" or status 0, while a tap reply never counts as
      // success.
      if (this.result == "success" || this.status == 0) {
        return true
      }
      return false
    }

  private val responseType: ResponseType
    get() {
      try {
        val input = asJSON().optString("type")
        // Any type other than "tap", including a missing type or unparseable JSON, is treated as a
        // result.
        return if (input == "tap") ResponseType.Tap else ResponseType.Result
      } catch (_: Exception) {
        return ResponseType.Result // Default value
      }
    }

  companion object {
    fun testResponseStringIsValid(input: String): Boolean {
      return input.asJSONObject() != null
    }
  }
}
